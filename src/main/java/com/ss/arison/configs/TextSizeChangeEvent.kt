/*
 * Event payload carrying the newly chosen text size as an int.
 */
package com.ss.arison.configs

class TextSizeChangeEvent(val size: Int)
