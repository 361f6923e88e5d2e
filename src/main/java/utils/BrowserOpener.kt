/*
 * Opens a web or mail link with the platform's default handler. Each public method first asks
 * java.awt.Desktop to perform the matching action. When Desktop or that action is unsupported, it
 * falls back to an OS command chosen from the os.name property. Any exception, including a
 * malformed URI, is printed and swallowed, so callers get no result. An exception thrown by the
 * Desktop action does not lead to the fallback.
 */
package utils

import java.awt.Desktop
import java.net.URI
import java.util.Locale

/**
 * 使用系统默认程序打开外部链接，兼容各平台。
 */
object BrowserOpener {
    /** The app's one browser opener, as the screens reach it. */
    val instance get() = this

    fun openUrl(target: String) {
        try {
            if (performDesktopAction(Desktop.Action.BROWSE) { desktop ->
                    browseWithDesktop(target, desktop)
                }
            ) return
            openWithSystemCommand(target)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openMail(target: String) {
        try {
            if (performDesktopAction(Desktop.Action.MAIL) { desktop ->
                    mailWithDesktop(target, desktop)
                }
            ) return
            openWithSystemCommand(target)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only after block has run, so false means the desktop path was skipped and the
     * caller should use the command fallback.
     */
    private fun performDesktopAction(action: Desktop.Action, block: (Desktop) -> Unit): Boolean {
        return if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(action)) {
                block(desktop)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun browseWithDesktop(target: String, desktop: Desktop) {
        desktop.browse(URI(target))
    }

    private fun mailWithDesktop(target: String, desktop: Desktop) {
        desktop.mail(URI(target))
    }

    private fun openWithSystemCommand(target: String) {
        // For example "Windows 11" lowercases to contain "win" and selects rundll32; a name
        // matching neither win nor mac uses xdg-open.
        val os = System.getProperty("os.name").lowercase(Locale.getDefault())
        val command = when {
            os.contains("win") -> arrayOf("rundll32", "url.dll,FileProtocolHandler", target)
            os.contains("mac") -> arrayOf("open", target)
            else -> arrayOf("xdg-open", target)
        }
        ProcessBuilder(*command).start()
    }
}
