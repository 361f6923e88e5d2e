/*
 * Request body that carries only a single chain id string.
 */
package model.agent

data class RegistryChainIdReq(
    val chain_id: String,
)
