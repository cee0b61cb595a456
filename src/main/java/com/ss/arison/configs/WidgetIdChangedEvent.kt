/*
 * Event payload carrying the id of the newly chosen widget.
 */
package com.ss.arison.configs

class WidgetIdChangedEvent(val id: Int)
