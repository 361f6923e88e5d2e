/*
 * Registry record for one chain: the register, account and ERC-8004 contract addresses, a
 * predicted deterministic address, an agent id and an integer status.
 */
package model.agent

data class  Registry(
    val chain_id: String,
    val register_contract_address: String,
    val account_contract_address: String,
    val predict_deterministic_address: String,
    val erc8004_contract_address: String,
    val erc8004_agent_id: String,
    val status: Int,
)
