package unnamed

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import cafe.adriel.voyager.navigator.Navigator
import config.AppConfig
import config.KmpDeviceDisplay
import config.SettingSharedPreferences
import db.initDatabase
import di.getModules
import java.awt.Dimension
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import theme.AgenticsTheme
import ui.helper.CommonHelper
import ui.splash.SplashScreen
import utils.ProcessManager
import widgets.toast.ToastOverlay

/**
 * Appends a timestamped report with thread, exception class, message and full stack trace to
 * crash.txt in the working directory; if writing fails, the error is only printed and never
 * rethrown from the handler.
 */
private fun writeCrashReport(thread: Thread, throwable: Throwable) {
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    throwable.printStackTrace(printWriter)
    val stackTrace = stringWriter.toString()

    val crashMessage = """
            |=== Crash Report ===
            |Time: ${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())}
            |Thread: ${thread.name}
            |Exception: ${throwable.javaClass.name}
            |Message: ${throwable.message}
            |Stack Trace:
            |$stackTrace
            |=== End of Report ===
            |
        """.trimMargin()

    try {
        val crashFile = File("crash.txt")
        crashFile.appendText(crashMessage + "\n\n")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun handleUrlMessage(window: ComposeWindow?, message: String) {
    if (message.startsWith("agentics://")) {
        window?.toFront()
        window?.requestFocus()

        val fragment = message.substringAfter("#")
        CommonHelper.dispatch(CommonHelper.UiAction.SetReceivedUrl(fragment))
    }
}

private fun configureKoin(application: KoinApplication) {
    application.modules(getModules())
}

/**
 * Child processes are killed and the stop content launched before the Compose application exits.
 */
private fun shutdownApp(scope: ApplicationScope) {
    ProcessManager.destroyAllProcesses()
    KmpDeviceDisplay.launchWithStopContent()
    scope.exitApplication()
}

fun main(args: Array<String>) {
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        writeCrashReport(thread, throwable)
    }

    var mainWindow: ComposeWindow? = null

    // mainWindow is captured as a variable, so a message that arrives before the window exists
    // still dispatches its link but raises nothing.
    val unique4j = Unique4jImpl(args.toList()) { message ->
        handleUrlMessage(mainWindow, message)
    }

    // Single-instance lock: a second instance hands its link to the first and exits here.
    if (unique4j.acquireLock()) {
        val url = args.firstOrNull { it.startsWith("agentics://") }
        if (url != null) {
            mainWindow?.toFront()
            mainWindow?.requestFocus()
            val params = url.substringAfter("#")
            CommonHelper.dispatch(CommonHelper.UiAction.SetReceivedUrl(params))
        }
    }

    SettingSharedPreferences.loadForHost(AppConfig.getHost())

    GlobalContext.startKoin {
        configureKoin(this)
    }

    initDatabase()

    KmpDeviceDisplay.launchWithStartContent()

    application {
        val state = WindowState(width = 1290.dp, height = 760.dp)
        val painter = painterResource("icons/icon.ico")

        Window(
            // application() ends the JVM itself once the window has closed, so the lock is freed here.
            onCloseRequest = { shutdownApp(this); unique4j.freeLock() },
            state = state,
            title = "Agentics",
            icon = painter
        ) {
            window.minimumSize = Dimension(990, 360)
            mainWindow = window

            AgenticsTheme {
                Navigator(screen = SplashScreen())
                ToastOverlay()
            }
        }
    }

    // Not reached: application() exits the process when it returns (the lock is freed on close).
    unique4j.freeLock()
}
