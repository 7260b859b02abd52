package at.quanoza.pushnotification.example

import at.quanoza.pushnotification.PushNotificationService
import at.quanoza.pushnotification.model.PushNotification
import at.quanoza.pushnotification.model.PushNotificationDetails
import org.springframework.boot.ApplicationArguments
import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import kotlin.system.exitProcess

/**
 * Example application; it scans its own package only, so the library comes in by auto-configuration.
 */
@SpringBootApplication
class ExampleApplication

/**
 * Sends a notification to each device token argument and prints its message ID or error code.
 */
fun main(args: Array<String>) {
    val context = runApplication<ExampleApplication>(*args)
    // Only arguments not starting with "--" count, so the Firebase property is never taken as a
    // device token.
    val tokens = context.getBean(ApplicationArguments::class.java).nonOptionArgs
    val result = context.getBean(PushNotificationService::class.java).sendAll(
        tokens.map { PushNotification(it, notification = PushNotificationDetails("example", "Hello", "Sent by the example")) },
    )
    // zip assumes that the responses come in the same order as the tokens.
    tokens.zip(result.responses).forEach { (token, response) ->
        println("$token: ${if (response.isSuccessful) response.messageId else response.exception.messagingErrorCode}")
    }
    // SpringApplication.exit closes the context, and its exit code becomes the process's exit
    // status.
    exitProcess(SpringApplication.exit(context))
}
