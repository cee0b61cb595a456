/*
 * Event payload telling subscribers whether auto input is now on.
 */
package com.ss.arison.configs

class AutoInputChangedEvent(val enabled: Boolean)
