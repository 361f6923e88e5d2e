/*
 * Read-only record of a user's type code, numeric id and name.
 */
package model.websocket

data class ContentUser(
    val user_type: Int,
    val id: Int,
    val name: String
)
