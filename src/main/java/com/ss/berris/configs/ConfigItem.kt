/*
 * Mutable state of one settings row. ConfigAdapter reads type, options and locked to draw it, and
 * writes value back itself before calling onChange. The primary constructor's onChange does
 * nothing by default.
 */
package com.ss.berris.configs

/**
 * One row of the settings list. onChange gets the row's adapter position and the new value as a
 * string ("true"/"false", a colour int, or the chosen option index).
 */
class ConfigItem(
        val type: Int,
        val title: Int,
        val desc: Int,
        var value: String,
        val onChange: (Int, String) -> Unit = { _, _ -> },
        var locked: Boolean = false,
        val options: Array<String> = arrayOf()) {

    /** Group header. */
    constructor(title: Int) : this(TYPE_GROUP, title, 0, "")

    /** Option row: value is the selected index; options are labels or "drawable://<id>" images. */
    constructor(title: Int, desc: Int, value: String, options: Array<String>, onChange: (Int, String) -> Unit, locked: Boolean)
            : this(TYPE_OPTIONS, title, desc, value, onChange, locked, options)

    // value is read by type: empty for a group, shown as is for text, "true"/"false" for a
    // boolean, a decimal int for a colour, and an index for options.
    companion object {
        const val TYPE_GROUP = 0
        const val TYPE_TEXT = 1
        const val TYPE_BOOLEAN = 2
        const val TYPE_COLOR = 3
        const val TYPE_OPTIONS = 4
    }
}
