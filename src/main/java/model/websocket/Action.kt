/*
 * Holds a single action string, which defaults to empty.
 */
package model.websocket

data class Action(val action: String = "")
