/*
 * Event payload carrying the id of the newly chosen console widget.
 */
package com.ss.arison.configs

class ConsoleWidgetIdChangedEvent(val id: Int)
