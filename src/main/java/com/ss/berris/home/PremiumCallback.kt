/*
 * Maps each IPremium.Status to a yes or no. Single purchase, VIP purchase and earned points give
 * true, and any other status gives false.
 */
package com.ss.berris.home

import com.ss.berris.IPremium

/**
 * Turns how the premium flow ended into "unlocked or not": a purchase or earned points unlock.
 */
class PremiumCallback(private val then: (Boolean) -> Unit) : (IPremium.Status) -> Unit {

    override fun invoke(status: IPremium.Status) {
        then(status == IPremium.Status.PURCHASED_SINGLE || status == IPremium.Status.PURCHASED_VIP
                || status == IPremium.Status.EARN_POINTS)
    }
}
