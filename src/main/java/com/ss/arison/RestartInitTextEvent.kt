/*
 * Event payload carrying the text to restart the console's init text with.
 */
package com.ss.arison

class RestartInitTextEvent(val text: String)
