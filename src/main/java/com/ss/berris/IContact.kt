/*
 * Lets callers load or disable the contact pipe on an implementer.
 */
package com.ss.berris

interface IContact {
    fun loadContactPipe()

    fun disableContactPipe()
}
