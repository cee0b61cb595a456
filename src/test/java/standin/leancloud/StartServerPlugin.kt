/*
 * A Robolectric lifecycle plugin whose only work is calling LeanCloudServer.get() during each
 * test's application setup.
 */
package standin.leancloud

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Starts the LeanCloud stand-in before Robolectric creates the application of each test: the SDK
 * keeps the first server address it is given, so no test may start the app before the server.
 */
class StartServerPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        LeanCloudServer.get()
    }
}
