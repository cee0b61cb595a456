/*
 * Immutable message carrying one int, config, set when it is built.
 */
package com.ss.berris.configs

class StartConfigEvent(val config: Int)
