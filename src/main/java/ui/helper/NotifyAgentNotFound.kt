/*
 * Reports a missing agent to the callback as code -1 with a fixed message.
 */
package ui.helper

internal inline fun notifyAgentNotFound(crossinline callback: (Int, String) -> Unit) {
    callback(-1, "Agent not found")
}
