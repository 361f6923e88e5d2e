/*
 * Serializable user record; every field has a default, so absent fields decode without error.
 */
package model.user

import kotlinx.serialization.Serializable

@Serializable
data class UserData(
    val id: Int = 0,
    val email: String = "",
    val level: Int = 0,
    val balance: String = "0",
    val points: Int = 0
)
