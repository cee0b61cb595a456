package indi.shinado.piping.feed

/** A notification of packageName was posted (removed = false) or removed. */
class NotificationLifecycleEvent(val packageName: String, val title: String?, val text: String?, val removed: Boolean)
