/*
 * Serializable wrapper nesting UserData under a required "user" key, which has no default.
 */
package model.user

import kotlinx.serialization.Serializable

@Serializable
data class UserResp(
    val user: UserData
)
