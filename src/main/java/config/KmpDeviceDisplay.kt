package config

import androidx.compose.ui.window.launchApplication

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object KmpDeviceDisplay {

    // Execution state flags for Windows API
    val ES_CONTINUOUS: Int = Integer.MIN_VALUE
    /**
     * ES_CONTINUOUS above is Integer.MIN_VALUE, so only bit 31 is set (0x80000000).
     */
    val ES_SYSTEM_REQUIRED: Int = 1

    var isSleepPrevented: Boolean = false

    fun launchWithStartContent() {
        val applicationScope = CoroutineScope(Dispatchers.IO)
        applicationScope.launchApplication {
            // The flag makes repeated start calls do nothing until a stop call clears it.
            if (!isSleepPrevented) {
                // Touching the instance loads the native Kernel32 bindings, which only Windows has.
                if (Platform.isWindows()) Kernel32.INSTANCE
                isSleepPrevented = true
                println("Sleep prevention started")
            }
        }
    }

    fun launchWithStopContent() {
        val applicationScope = CoroutineScope(Dispatchers.IO)
        applicationScope.launchApplication {
            // Stopping when not started does nothing.
            if (isSleepPrevented) {
                // Touching the instance loads the native Kernel32 bindings, which only Windows has.
                if (Platform.isWindows()) Kernel32.INSTANCE
                isSleepPrevented = false
                println("Sleep prevention stopped.")
            }
        }
    }
}
