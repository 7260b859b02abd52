/*
 * Holds one push notification's content and flattens it into a plain string map.
 */
package at.quanoza.pushnotification.model

/**
 * Object model for the push notifications.
 */
data class PushNotificationDetails(
    val type: String,
    val title: String,
    val message: String,
    val data: Map<String, String>? = null,
    val imageUrl: String? = null
) {
    /**
     * Message goes under "body"; the "image" key is added only when imageUrl is non-null,
     * otherwise the three-entry map is returned unchanged.
     */
    fun toDataMap(): Map<String, String> {
        return mapOf(
            "title" to title,
            "type" to type,
            "body" to message
        ).let { map ->
            imageUrl?.let { map + ("image" to it) } ?: map
        }
    }
}
