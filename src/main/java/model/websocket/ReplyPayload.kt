/*
 * Optional reply fields, each nullable and defaulting to an empty string.
 */
package model.websocket

data class ReplyPayload(

    val id: String? = "",
    val input: String? = "",
    val publicKey: String? = "",
    val textarea: String? = "",
    val url: String? = ""

)
