/*
 * Holds A2A settings: the enable flag is false unless given, and the receive address may be null.
 */
package model.agent

data class ConfigA2AReq(
    val enable: Boolean = false,
    val price_token_id: Int,
    val price: Double,
    val receive_address: String?,
)
