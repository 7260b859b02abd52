/*
 * Checks the push notification service end to end against the shared FcmStub. Each test starts the
 * example application with the service-account property pointing at the stub's JSON file and sends
 * through the service bean. It then looks up the returned message name in the stub's delivered
 * map, so the assertions compare the exact JSON message that reached the stub, not the objects
 * passed in.
 */
package at.quanoza.pushnotification

import at.quanoza.pushnotification.model.NotificationOptions
import at.quanoza.pushnotification.model.PushNotification
import at.quanoza.pushnotification.model.PushNotificationDetails
import at.quanoza.pushnotification.model.ReceiverType
import com.google.firebase.messaging.AndroidConfig
import com.google.firebase.messaging.ApnsConfig
import com.google.firebase.messaging.Aps
import com.google.firebase.messaging.FirebaseMessagingException
import com.google.firebase.messaging.MessagingErrorCode
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.ExecutionException

class FirebasePushNotificationServiceImplTest {
    /**
     * Each call starts a new context and closes it after block, and withApplication then deletes
     * the Firebase apps, so no test reuses another's initialized app.
     */
    private fun <T> withService(block: (PushNotificationService) -> T): T =
        withApplication("${PROPERTY}stubs/service-account.json") { block(it.service()) }

    @Test
    fun `send to a token carries the notification, custom data over type, and the APNs config`() {
        val apns = ApnsConfig.builder().putHeader("apns-priority", "10").setAps(Aps.builder().build()).build()
        val message = PushNotification(
            "device-1",
            notification = PushNotificationDetails("news", "Title", "Body", mapOf("type" to "custom", "id" to "7"), "https://img"),
            notificationOptions = NotificationOptions(ios = apns),
        )
        // The recorded map is compared whole. The expected data has type "custom", so the custom
        // data's entry wins over the details' type "news", and the empty Aps arrives as an aps
        // object with no keys.
        assertThat(stub.delivered[withService { it.send(message) }]).isEqualTo(
            mapOf(
                "token" to "device-1",
                "notification" to mapOf("title" to "Title", "body" to "Body", "image" to "https://img"),
                "data" to mapOf("type" to "custom", "id" to "7"),
                "apns" to mapOf("headers" to mapOf("apns-priority" to "10"), "payload" to mapOf("aps" to mapOf<String, Any>())),
            ),
        )
    }

    @Test
    fun `send to a topic in data-only mode carries the details as data and the Android config`() {
        val message = PushNotification(
            "sport",
            ReceiverType.TOPIC,
            PushNotificationDetails("news", "Title", "Body", imageUrl = "https://img"),
            NotificationOptions(android = AndroidConfig.builder().setCollapseKey("score").build(), withNotificationAsData = true),
        )
        // With withNotificationAsData the expected message has no notification object. Title,
        // body, image and the details' type go under data instead, and topic takes the place of
        // token.
        assertThat(stub.delivered[withService { it.send(message) }]).isEqualTo(
            mapOf(
                "topic" to "sport",
                "data" to mapOf("title" to "Title", "type" to "news", "body" to "Body", "image" to "https://img"),
                "android" to mapOf("collapse_key" to "score"),
            ),
        )
    }

    @Test
    fun `send to an unregistered token throws UNREGISTERED`() {
        // The stub answers an unknown token with 404 and an UNREGISTERED detail, and send surfaces
        // this as an ExecutionException whose cause carries the error code.
        val error = assertThrows<ExecutionException> { withService { it.send(PushNotification("gone", notification = details)) } }
        assertThat((error.cause as FirebaseMessagingException).messagingErrorCode).isEqualTo(MessagingErrorCode.UNREGISTERED)
    }

    @Test
    fun `sendAll merges the chunks with each response at its message's index`() {
        // Indices 7, 107, 207, 307, 407 and 507 get "gone-" tokens the stub does not know, which
        // gives 6 failures among 550. All other tokens lie within the stub's device-0 to
        // device-599.
        val tokens = (0 until 550).map { if (it % 100 == 7) "gone-$it" else "device-$it" }
        val result = withService { it.sendAll(tokens.map { token -> PushNotification(token, notification = details) }) }
        assertThat(result.successCount to result.failureCount).isEqualTo(544 to 6)
        // Each success is traced back through its message ID to the token the stub recorded, so a
        // response placed at the wrong index after merging makes the lists differ.
        assertThat(result.responses.map { if (it.isSuccessful) stub.delivered[it.messageId]!!["token"] else it.exception.messagingErrorCode })
            .isEqualTo(tokens.map { if (it.startsWith("gone")) MessagingErrorCode.UNREGISTERED else it })
    }
}
