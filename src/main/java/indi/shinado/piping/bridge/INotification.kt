/*
 * Receives notification style changes, and notifications of other apps as they are posted or
 * removed, as event objects from the feed package.
 */
package indi.shinado.piping.bridge

import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent

interface INotification {
    fun onNotificationStyleChanged(style: Int)

    fun onNotificationEvent(event: NotificationEvent)

    fun onNotificationLifecycleEvent(event: NotificationLifecycleEvent)
}
