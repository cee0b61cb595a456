/*
 * Event payload telling subscribers whether the execute window is enabled.
 */
package com.ss.arison.configs

class ExecuteWindowEnableChangeEvent(val enabled: Boolean)
