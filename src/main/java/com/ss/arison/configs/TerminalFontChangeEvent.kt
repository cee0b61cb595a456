package com.ss.arison.configs

/** font: a font file under assets/fonts, e.g. "Consolas.ttf". */
class TerminalFontChangeEvent(val font: String)
