/*
 * Pairs a toast's message with how long it stays shown.
 */
package widgets.toast

data class ToastData(
    val message: String,
    val duration: ToastDuration,
)
