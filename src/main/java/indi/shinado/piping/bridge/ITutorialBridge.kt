/*
 * Starts the tutorial; startTutorial reports a Boolean result through then.
 */
package indi.shinado.piping.bridge

interface ITutorialBridge {

    fun start()

    fun startTutorial(then: (Boolean) -> Unit)
}
