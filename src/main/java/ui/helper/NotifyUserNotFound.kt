/*
 * Reports a missing user to the callback as code -1 with a fixed message.
 */
package ui.helper

internal inline fun notifyUserNotFound(crossinline callback: (Int, String) -> Unit) {
    callback(-1, "User not found")
}
