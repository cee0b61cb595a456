package com.shinado.piping.keyboard

/** A keyboard preset; keyboardStyle is the key shape 0-5 and height the keyboard_heights index. */
class KeyboardStyle(val drawable: Int,
                    val keyboardTextColor: Int,
                    val keyboardBackground: Int,
                    val keyboardButtonColor: Int,
                    val keyboardStyle: Int,
                    val displaySymbols: Boolean,
                    val height: Int)
