/*
 * Event payload telling subscribers whether widgets are enabled.
 */
package com.ss.arison.configs

class WidgetsEnableChangeEvent(val enabled: Boolean)
