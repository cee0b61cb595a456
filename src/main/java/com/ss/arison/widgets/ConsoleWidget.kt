package com.ss.arison.widgets

/** A console widget: its id and its preview drawable. */
class ConsoleWidget(val id: Int, val drawable: Int)
