/*
 * Event payload carrying the new input window gap as an int.
 */
package com.ss.arison.configs

class InputWindowFrequencyChangeEvent(val gap: Int)
