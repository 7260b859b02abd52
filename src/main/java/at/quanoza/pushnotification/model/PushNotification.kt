/*
 * One notification addressed by device token by default, or by topic for other receiver types.
 */
package at.quanoza.pushnotification.model

data class PushNotification(
    val addressee: String,
    val receiverType: ReceiverType = ReceiverType.TOKEN,
    val notification: PushNotificationDetails,
    val notificationOptions: NotificationOptions? = null,
)
