/*
 * Lists toast durations in milliseconds; SHORT, 2000 ms, is the only one.
 */
package widgets.toast

/**
 * How long a toast stays on screen, in milliseconds.
 */
enum class ToastDuration(val duration: Long) {
    SHORT(2000L)
}
