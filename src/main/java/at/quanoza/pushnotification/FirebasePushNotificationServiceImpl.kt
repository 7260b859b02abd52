/*
 * Turns PushNotification values into FCM messages and sends them through the default
 * FirebaseMessaging instance, blocking until each send completes. Both send and sendAll pass every
 * notification through buildMessage. It starts from a builder holding the platform configs and
 * adds either a visible notification block or the same details as data entries. Custom data is
 * applied last, and then a token or topic target is set. sendAll splits the list into chunks and
 * merges the per-chunk results into one NotificationBatchResponse.
 */
package at.quanoza.pushnotification

import at.quanoza.pushnotification.model.NotificationBatchResponse
import at.quanoza.pushnotification.model.NotificationOptions
import at.quanoza.pushnotification.model.PushNotification
import at.quanoza.pushnotification.model.PushNotificationDetails
import at.quanoza.pushnotification.model.ReceiverType
import com.google.firebase.messaging.BatchResponse
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.Message
import com.google.firebase.messaging.Notification

/**
 * Use firebase cloud messaging to send notifications
 */
class FirebasePushNotificationServiceImpl : PushNotificationService {

    /**
     * Blocks on the future, so a failed send surfaces from get() as an exception instead of a
     * message ID.
     */
    override fun send(message: PushNotification): String =
        FirebaseMessaging.getInstance().sendAsync(buildMessage(message)).get()

    /**
     * Sends the given list of notifications via the FCM API, using the "sendEach"-Method.
     */
    override fun sendAll(messages: List<PushNotification>): NotificationBatchResponse {
        // send in chunks of at most 500 messages
        val responses = messages.chunked(500).map { chunk ->
            FirebaseMessaging
                .getInstance()
                .sendEachAsync(
                    chunk.map { buildMessage(it) },
                )
                .get()
        }

        // Example: 1201 messages give chunks of 500, 500 and 201, sent one after another; counts
        // are summed and responses concatenated in chunk order. An empty list sends nothing and
        // yields zero counts with an empty response list.
        return NotificationBatchResponse(
            successCount = responses.sumOf { it.successCount },
            failureCount = responses.sumOf { it.failureCount },
            responses = responses.flatMap(BatchResponse::getResponses),
        )
    }

    private fun buildMessage(message: PushNotification): Message {
        val notification = message.notification
        // A missing options object means no platform configs and a visible notification block.
        val notificationOptions = message.notificationOptions ?: NotificationOptions()
        val messageBuilder = getNotificationMessageBuilder(notification, notificationOptions)

        // Any receiver type other than TOKEN addresses a topic.
        if (message.receiverType == ReceiverType.TOKEN) {
            messageBuilder.setToken(message.addressee)
        } else {
            messageBuilder.setTopic(message.addressee)
        }

        return messageBuilder.build()
    }

    private fun getNotificationMessageBuilder(
        pushNotificationDetails: PushNotificationDetails,
        notificationOptions: NotificationOptions,
    ): Message.Builder {
        val messageBuilder = getPreconfiguredMessageBuilder(notificationOptions)

        messageBuilder.putData("type", pushNotificationDetails.type)

        if (!notificationOptions.withNotificationAsData) {
            messageBuilder.setNotification(
                Notification.builder()
                    .setTitle(pushNotificationDetails.title)
                    .setBody(pushNotificationDetails.message)
                    .setImage(pushNotificationDetails.imageUrl)
                    .build(),
            )
        }
        else {
            // A key from toDataMap named "type" replaces the entry put above.
            messageBuilder.putAllData(pushNotificationDetails.toDataMap())
        }

        //custom data overwrites the entries set above
        pushNotificationDetails.data?.let(messageBuilder::putAllData)

        return messageBuilder
    }

    private fun getPreconfiguredMessageBuilder(notificationOptions: NotificationOptions): Message.Builder =
        Message.builder()
            .setAndroidConfig(notificationOptions.android)
            .setApnsConfig(notificationOptions.ios)
}
