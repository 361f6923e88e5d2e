/*
 * Carries an email and a scene string, serializable with kotlinx.serialization.
 */
package model.user

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationCodeReq(
    val email: String = "",
    val scene: String = ""
)
