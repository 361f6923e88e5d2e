/*
 * Starts Chrome with remote debugging on port 9222, using its own profile directory under the app
 * data folder. It first checks that the port can be bound, and returns false instead of throwing
 * on any failure.
 */
package ui.helper.managers

import java.io.File
import java.net.ServerSocket
import utils.FileUtil

object ChromeDebugManager{
    fun launchChrome(): Boolean {
        return try {
            // Throws if the debugging port is already in use
            ServerSocket(9222).use { }

            val chromePath = File(FileUtil.getChromeDir(), "chrome.exe").absolutePath
            val userDataDir = FileUtil.getAppDataDir().resolve("ChromeDebugProfile")
            if (!userDataDir.exists()) userDataDir.mkdirs()
            ProcessBuilder().apply {
                command(
                    chromePath,
                    "--user-data-dir=$userDataDir",
                    "--remote-debugging-port=9222"
                )
            }.start()
            // True only means the process was started, not that Chrome is ready to accept
            // debugging connections.
            true
        } catch (e: Throwable) {
            false
        }
    }
}
