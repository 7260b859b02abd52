/*
 * Aggregated counts and per-message FCM responses from one sendAll call.
 */
package at.quanoza.pushnotification.model

import com.google.firebase.messaging.SendResponse

data class NotificationBatchResponse(
    val successCount: Int,
    val failureCount: Int,
    val responses: List<SendResponse>,
)
