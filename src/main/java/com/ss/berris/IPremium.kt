/*
 * Holds only the Status enum that the premium dialog flow records.
 */
package com.ss.berris

interface IPremium {
    /** How a premium flow ended. */
    enum class Status { NONE, PURCHASED_SINGLE, PURCHASED_VIP, EARN_POINTS, PURCHASE_FAILED, LOGGED_IN }
}
