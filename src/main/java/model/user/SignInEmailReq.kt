/*
 * Serializable email sign-in request pairing an address with its verification code; both default
 * to empty strings.
 */
package model.user

import kotlinx.serialization.Serializable

@Serializable
data class SignInEmailReq(
    val email: String = "",
    val verification_code: String = ""
)
