/*
 * Describes one blockchain: name, icon, chain id, a required primary RPC URL, and optional links
 * that default to empty strings.
 */
package model.agent

data class Blockchain(
    val name: String,
    val icon: String,
    val chain_id: String,
    val primary_rpc_url: String,
    val secondary_rpc_url: String = "",
    val explorer_account_url: String = "",
    val explorer_transaction_url: String = "",
    val nft_opensea_url: String = "",
    val nft_wallet_url: String = "",
    val erc8004scan_url: String = ""
) {
    /**
     * Case-sensitive: only the exact name "All" matches.
     */
    fun isAll() = "All" == name
}
