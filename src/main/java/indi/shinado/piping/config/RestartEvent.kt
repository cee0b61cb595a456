/*
 * preview and method default to empty strings, and @JvmOverloads lets Java callers leave off
 * trailing arguments.
 */
package indi.shinado.piping.config

/** Asks Home to restart the console; action is one of the consts or 0 for a plain restart. */
class RestartEvent @JvmOverloads constructor(val action: Int = 0, val preview: String = "", val method: String = "") {
    companion object {
        const val ACTION_APPLY_THEME = 1
        const val TUTORIAL = 2
    }
}
