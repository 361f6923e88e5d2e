/*
 * Serializable invite code; isExpire reports true once invite_user_id is nonzero.
 */
package model.user

import kotlinx.serialization.Serializable

@Serializable
data class InviteCode(
    val code: String = "",
    val invite_user_id: Int = 0
){
    fun isExpire(): Boolean {
        // Zero is the constructor default, so a fresh code is not expired.
        if(invite_user_id == 0){
            return false
        }
        return true
    }
}
