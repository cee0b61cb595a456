/*
 * Event payload carrying the newly chosen result style as an int.
 */
package com.ss.arison.result.horizontal

class ResultStyleChangeEvent(val style: Int)
