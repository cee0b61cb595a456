/*
 * Immutable message holding one Boolean, value, set at construction.
 */
package com.ss.berris.configs.keyboard

class DisplaySymbolChangeEvent(val value: Boolean)
