/*
 * Asks the host to reload the instant run entries it shows.
 */
package indi.shinado.piping.bridge

interface IInstantRun {
    fun updateInstantRuns()
}
