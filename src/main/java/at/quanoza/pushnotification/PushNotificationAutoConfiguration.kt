/*
 * Initializes the default FirebaseApp while this configuration is constructed, reading the
 * pushNotification.firebaseServiceAccountJson property either as inline JSON or as a file path. A
 * missing or blank value skips initialization, and a read failure is only logged, so context
 * startup continues in both cases.
 */
package at.quanoza.pushnotification

import com.google.auth.oauth2.GoogleCredentials
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.env.Environment
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.IOException

private const val PROPERTY_PATH = "pushNotification.firebaseServiceAccountJson"

/**
 * Configuration to access firebase cloud messaging
 *
 * If a bean of interface [PushNotificationService] is defined, no default implementation is created.
 */
@Configuration
class PushNotificationAutoConfiguration(private val env: Environment) {

    /**
     * Declared above the init block so it is already assigned when initialize() logs, because
     * property initializers and init blocks run in source order.
     */
    private val logger: Logger = LoggerFactory.getLogger(PushNotificationAutoConfiguration::class.java)

    @Bean
    @ConditionalOnMissingBean
    fun pushNotificationService(): PushNotificationService = FirebasePushNotificationServiceImpl()

    init {
        initialize()
    }

    private fun initialize() {
        val firebaseCredentials = env
            .getProperty(PROPERTY_PATH)
            ?.trim()
        // Only IOException is handled here; any other exception from building the options or
        // initializing the app escapes the constructor.
        try {
            if (!firebaseCredentials.isNullOrBlank()) {
                val options: FirebaseOptions = FirebaseOptions.builder()
                    .setCredentials(getCredentials(firebaseCredentials))
                    .build()
                FirebaseApp.initializeApp(options)
                logger.info("Initialized firebase cloud messaging")
            } else {
                logger.debug("Google Service Account JSON is not configured. Skipping Firebase initialization...")
            }
        } catch (e: IOException) {
            // inline JSON holds the service account key and must not be logged
            val source = if (firebaseCredentials?.startsWith("{") == true) "<inline JSON>" else firebaseCredentials
            logger.warn("Error while reading JSON file $source. Message: ${e.message}")
        }
    }

    /**
     * The value is already trimmed, so a leading "{" marks JSON content decoded as UTF-8; anything
     * else is opened as a file, which use closes after reading.
     */
    private fun getCredentials(firebaseCredentials: String): GoogleCredentials =
        if (firebaseCredentials.startsWith("{")) {
            GoogleCredentials.fromStream(ByteArrayInputStream(firebaseCredentials.toByteArray(Charsets.UTF_8)))
        } else {
            FileInputStream(firebaseCredentials).use { GoogleCredentials.fromStream(it) }
        }

}
