/*
 * Auth message carrying an access token; msg_type defaults to auth.
 */
package model.websocket

data class WebsocketAuth(
    val msg_type: String = "auth",
    val access_token: String
)
