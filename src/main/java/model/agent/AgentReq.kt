package model.agent

import com.alibaba.fastjson.annotation.JSONField

/**
 * 创建agent
 */
data class AgentReq(
    val domain_id: Int,
    val goal: String,
    val tasks: List<Task>?,
    @JSONField(name = "is_local")
    val is_local: Boolean = true,
    val context: ContextData?,
    val language: String,
    val intelligence: Int,
    val thinking: Int,
    val memory: Int,
    @JSONField(name = "a2a_enabled")
    val a2a_enabled: Boolean? = null,
    @JSONField(name = "a2a_price")
    val a2a_price: String? = null,
    @JSONField(name = "a2a_price_token_id")
    val a2a_price_token_id: Int? = null,  // 代币ID
)
