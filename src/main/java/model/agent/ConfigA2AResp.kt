/*
 * Carries a single A2A card URL string as its only field.
 */
package model.agent

data class ConfigA2AResp(
    val a2a_card_url: String,
)
