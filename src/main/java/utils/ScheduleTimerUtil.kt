/*
 * Holds a repeating timer's next tick time, interval and running flag as Compose mutable state,
 * which the runLoop extension reads and advances. stop is synchronized on the instance: it clears
 * running, then cancels job and drops it. When the timer is already stopped, stop does nothing.
 */
package utils

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Job

/**
 * firstTickMillis is compared with epoch milliseconds as the first tick time; the default
 * Long.MAX_VALUE never fires.
 */
class ScheduleTimerUtil(
    private val firstTickMillis: Long = Long.MAX_VALUE,
    private val interval: Long = 1,
    internal val onTick: (Long) -> Unit = {}
) {
    internal val nextTickMillis = mutableStateOf(firstTickMillis)
    internal val intervalMillis = mutableStateOf(interval)
    internal val running = mutableStateOf(false)
    
    var job: Job? = null
    
    fun isRunning() = running.value
    
    internal fun setRunning(value: Boolean) {
        running.value = value
    }

    fun stop() {
        synchronized(this) {
            if (isRunning()) {
                setRunning(false)
                job?.cancel()
                job = null
            }
        }
    }
}
