/*
 * Carries how a theme was applied and its preview, both as strings.
 */
package com.ss.arison.configs

class ThemeAppliedEvent(val method: String, val preview: String)
