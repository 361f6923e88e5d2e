/*
 * Wraps one access_token string that defaults to empty, so construction needs no arguments.
 */
package model.oauth

data class OAuth2TokenResp(val access_token: String = "")
