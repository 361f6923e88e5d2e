/*
 * Carries one access token string decoded from a serialized response.
 */
package model.user

import kotlinx.serialization.Serializable

/**
 * A token field absent from the input decodes to the empty default.
 */
@Serializable
data class SignInEmailResp(
    val access_token: String = "",
)
