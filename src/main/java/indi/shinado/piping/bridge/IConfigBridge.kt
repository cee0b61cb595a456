/*
 * The host implements these calls. Status tells a caller how an unlock request ended. The Int
 * constants 0 to 8 choose the screen that config(Int) opens.
 */
package indi.shinado.piping.bridge

/**
 * What a console theme asks of its host for configuration and unlocking. The constants follow the
 * rows of the home config menu.
 */
interface IConfigBridge {

    /**
     * In the tests, GO_EARN_POINTS follows choosing to earn points, and NONE follows a cancel.
     */
    enum class Status { NONE, GO_EARN_POINTS, APPLIED, AD_DISABLED }

    companion object {
        const val WALLPAPER = 0
        const val CONSOLE = 1
        const val TEXT = 2
        const val RESULT = 3
        const val KEYBOARD = 4
        const val COLOR = 5
        const val SETTINGS = 6
        const val WIDGET = 7
        const val POPUP_WINDOW = 8
    }

    fun config()

    /**
     * E.g. config(SETTINGS) opens the settings list in a TerminalActivity, which the tests'
     * settingsRow relies on.
     */
    fun config(config: Int)

    fun store()

    fun redeem(code: String)

    fun selectPlugins(slot: Int, pos: Int, select: (Int, Boolean) -> Unit)

    fun selectConsole()

    fun selectKeyboardStyle()

    fun selectColorTemplate(from: String)

    fun watchAdToUnlock(from: String, preview: String, interstitial: Boolean, then: (Status) -> Unit)

    fun applyForFree(from: String, preview: String, then: (Status) -> Unit)

    fun showFreeMethodDialog(name: String, then: (Status) -> Unit)

    fun goFreePremium(from: String)
}
