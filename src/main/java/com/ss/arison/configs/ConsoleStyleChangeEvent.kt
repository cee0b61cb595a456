/*
 * Event payload carrying the newly chosen console style as an int.
 */
package com.ss.arison.configs

class ConsoleStyleChangeEvent(val style: Int)
