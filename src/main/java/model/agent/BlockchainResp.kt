/*
 * Wraps a list of Blockchain entries in a single blockchains property.
 */
package model.agent

data class BlockchainResp(
    val blockchains: List<Blockchain>
)
