/*
 * Event payload telling subscribers whether the input window is enabled.
 */
package com.ss.arison.configs

class InputWindowEnableChangeEvent(val enabled: Boolean)
