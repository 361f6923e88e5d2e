/*
 * Three string fields default to empty, so omitted arguments become empty strings rather than
 * null.
 */
package model.oauth

data class OAuth2TokenReq(
    val client_id: String = "",
    val code: String = "",
    val code_verifier: String = "",
)
