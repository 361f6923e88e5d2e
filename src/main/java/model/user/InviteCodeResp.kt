/*
 * Serializable list of InviteCode entries; invite_codes has no default, so decoding requires it.
 */
package model.user

import kotlinx.serialization.Serializable

@Serializable
data class InviteCodeResp(
    val invite_codes: List<InviteCode>
)
