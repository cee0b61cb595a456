/*
 * Runs a console script given as one string.
 */
package indi.shinado.piping.bridge

interface IScriptExecutor {
    fun execute(script: String)
}
