/*
 * Describes one token by chain id and contract address, with its decimal count.
 */
package model.agent

data class BlockchainToken(
    val id: Int,
    val name: String,
    val symbol: String,
    val icon: String,
    val chain_id: String,
    val contract_address: String,
    val decimal: Int
)
