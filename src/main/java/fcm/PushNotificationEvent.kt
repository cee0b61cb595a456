/*
 * Pairs a push message's payload with an optional image bitmap for whoever displays it.
 */
package fcm

import android.graphics.Bitmap

class PushNotificationEvent(val payload: FcmPayload, val image: Bitmap?)
