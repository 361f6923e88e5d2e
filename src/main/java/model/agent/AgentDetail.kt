/*
 * Holds one agent's settings, timestamps, nested task and context data, and a2a and registry
 * fields as an immutable value.
 */
package model.agent

/**
 * Every parameter has a default, so an instance can be built with no arguments: nested objects
 * start null, strings empty and numbers zero, except registry_chain_id.
 */
data class AgentDetail(
    val id: Int=0,
    val name: String="",
    val runtime: String ="",
    val goal: String="",
    val tasks: List<Task>?=null,
    val context: ContextData?=null,
    val language: String="",
    val intelligence: Int=0,
    val thinking: Int=0,
    val memory: Int=0,
    val notes: String="",
    val chatbot_channel_id: String = "",
    val schedule_interval: Int=0,
    val scheduled_at: Long=0L,
    val latest_run_at: Long=0L,
    val latest_built_at: Long=0L,
    val created_at: Long=0L,
    val updated_at: Long=0L,
    val domain: DomainData?=null,
    val platform_supports: PlatformSupports?=null,
    val a2a_enabled: Boolean=false,
    val a2a_price: Double=0.0,
    val a2a_price_token_id: Int=0,
    val a2a_receive_address: String="",
    val a2a_card_url: String="",
    val registry_chain_id: String= "eip155:84532",
    val registry: Registry?=null,
)
