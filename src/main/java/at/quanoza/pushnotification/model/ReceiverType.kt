package at.quanoza.pushnotification.model

/**
 * TOKEN = a device token
 * TOPIC = all devices subscribed to the topic
 */
enum class ReceiverType {TOKEN, TOPIC}
