/*
 * Four string fields default to empty, so callers may pass only some.
 */
package model.oauth

data class OAuth2AuthorizationCode (
    val client_id:String = "",
    val code_challenge:String = "",
    val code_verifier:String = "",
    val state:String = "",
)
