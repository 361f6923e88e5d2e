package widgets.toast

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ToastController {
    /**
     * Compose state, so composables reading getCurrentToast() recompose when a toast appears or is
     * cleared.
     */
    private val currentToast = mutableStateOf<ToastData?>(null)
    private var scope = CoroutineScope(Dispatchers.Default)
    private var clearJob: Job? = null

    fun getCurrentToast(): ToastData? {
        return currentToast.value
    }

    private fun setCurrentToast(value: ToastData?) {
        currentToast.value = value
    }

    /**
     * Replaces any current toast at once, then clears it after duration.duration milliseconds on a
     * background coroutine; the clearing of the toast it replaces is cancelled.
     */
    fun showToast(
        message: String,
        duration: ToastDuration = ToastDuration.SHORT
    ) {
        setCurrentToast(
            value = ToastData(
                message = message,
                duration = duration,
            )
        )
        // Clear the toast once its duration has passed
        clearJob?.cancel()
        clearJob = scope.launch {
            delay(timeMillis = duration.duration)
            setCurrentToast(value = null)
        }
    }
}
