package indi.shinado.piping.feed

/** A notification posted by another app, for the console's notification line. */
class NotificationEvent(val packageName: String, val title: String?, val text: String?)
