/*
 * Holds the fixtures shared by the tests in this package and tests the library's
 * auto-configuration. One FcmStub on a port chosen by the system serves the whole JVM.
 * withApplication points HTTPS proxying at that port, runs ExampleApplication with the given
 * arguments and an optional extra configuration class, and deletes the Firebase apps afterwards.
 * The tests check which PushNotificationService bean the context holds, that Firebase starts with
 * a service-account value given as a path or as inline JSON, and that unreadable values only log a
 * warning.
 */
package at.quanoza.pushnotification

import at.quanoza.pushnotification.example.ExampleApplication
import at.quanoza.pushnotification.model.PushNotification
import at.quanoza.pushnotification.model.PushNotificationDetails
import com.google.firebase.FirebaseApp
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.mockito.Mockito.mock
import org.springframework.boot.SpringApplication
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import stubs.FcmStub
import java.io.File

/** One stand-in for the test JVM. */
val stub = FcmStub(0, (0 until 600).map { "device-$it" })

/**
 * The text after "=" is read either as a file path or as the JSON itself.
 */
const val PROPERTY = "--pushNotification.firebaseServiceAccountJson="

val details = PushNotificationDetails("news", "Title", "Body")

/**
 * Points the JVM's HTTPS proxy at the stand-in, starts the example application as Spring Boot does,
 * runs [block], then deletes the Firebase apps.
 */
fun <T> withApplication(vararg args: String, own: Class<*>? = null, block: (ConfigurableApplicationContext) -> T): T =
    try {
        // The stub was created with port 0, so this is the port the system gave its proxy socket.
        // It is set before the context starts because Firebase is initialized during start-up.
        System.setProperty("https.proxyPort", "${stub.port}")
        // listOfNotNull drops a null own, so the sources are ExampleApplication alone or
        // ExampleApplication plus the extra class. use closes the context after block, even when
        // block throws.
        SpringApplication(ExampleApplication::class.java, *listOfNotNull(own).toTypedArray()).run(*args).use(block)
    } finally {
        // This also runs when start-up or block fails, so a leftover FirebaseApp cannot break the
        // next test's initialization or its isEmpty check.
        FirebaseApp.getApps().forEach(FirebaseApp::delete)
    }

fun ConfigurableApplicationContext.service(): PushNotificationService = getBean(PushNotificationService::class.java)

@Configuration
class OwnService {
    // A mock is enough because the test only looks at bean names.
    @Bean
    fun applicationService(): PushNotificationService = mock(PushNotificationService::class.java)
}

@ExtendWith(OutputCaptureExtension::class)
class PushNotificationAutoConfigurationTest {
    @Test
    fun `the application gets the library's service, Firebase not started without the property`() {
        withApplication {
            assertThat(it.service()).isInstanceOf(FirebasePushNotificationServiceImpl::class.java)
            // No property argument is passed, so no FirebaseApp starts, yet the service bean still
            // exists.
            assertThat(FirebaseApp.getApps()).isEmpty()
        }
    }

    @Test
    fun `an application's own service replaces the library's`() {
        withApplication(own = OwnService::class.java) {
            // Only the application's bean remains, so the library's bean is not created when the
            // application defines one of this type.
            assertThat(it.getBeansOfType(PushNotificationService::class.java).keys).containsExactly("applicationService")
        }
    }

    @Test
    fun `the property as a file path or as inline JSON initializes Firebase`() {
        val path = "stubs/service-account.json"
        // The second value is the file's content, so the same credentials are tried inline. The
        // returned name must be one the stub recorded.
        for (value in listOf(path, File(path).readText())) {
            withApplication("$PROPERTY$value") {
                assertThat(stub.delivered).containsKey(it.service().send(PushNotification("device-0", notification = details)))
            }
        }
    }

    @Test
    fun `an unreadable value logs a warning without the inline JSON and start-up goes on`(output: CapturedOutput) {
        // The first value is a path to a file that does not exist, and the second is JSON without
        // usable credentials. The second holds a marker that must never appear in the log.
        for (value in listOf("stubs/missing.json", """{"private_key": "never-logged"}""")) {
            withApplication("$PROPERTY$value") {
                assertThat(FirebaseApp.getApps()).isEmpty()
            }
        }
        // An inline value is logged as <inline JSON>, so its content, including the private key,
        // stays out of the output.
        assertThat(output.out)
            .contains("Error while reading JSON file stubs/missing.json", "Error while reading JSON file <inline JSON>")
            .doesNotContain("never-logged")
    }
}
