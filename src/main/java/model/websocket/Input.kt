package model.websocket

/**
 * The text field of an interactive message; only its placeholder is shown.
 */
data class Input(var placeholder: String = "")
