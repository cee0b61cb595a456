/*
 * Lets callers branch on the pro edition; here isPro is always false.
 */
package production

object ProductionHelper {
    /**
     * This is not the pro production.
     */
    @JvmStatic
    fun isPro(): Boolean = false
}
