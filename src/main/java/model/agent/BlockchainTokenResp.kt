/*
 * Wraps a list of BlockchainToken entries in a single tokens property.
 */
package model.agent

data class BlockchainTokenResp(
    val tokens: List<BlockchainToken>
)
