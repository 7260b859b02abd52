/*
 * Contract for sending push notifications: send returns one result string, and sendAll returns
 * aggregated batch results.
 */
package at.quanoza.pushnotification

import at.quanoza.pushnotification.model.NotificationBatchResponse
import at.quanoza.pushnotification.model.PushNotification

/**
 * Sends push-messages to clients
 */
interface PushNotificationService {
    fun send(message: PushNotification): String
    fun sendAll(messages: List<PushNotification>): NotificationBatchResponse
}
