/*
 * Posted after a redeemed code sets VIP; isSub stays false unless given.
 */
package com.ss.berris.billings

class PremiumChangeEvent(val isVIP: Boolean, val isSub: Boolean = false)
