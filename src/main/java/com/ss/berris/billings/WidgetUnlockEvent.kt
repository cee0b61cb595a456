/*
 * Carries no data; only its type tells a receiver what happened.
 */
package com.ss.berris.billings

class WidgetUnlockEvent
