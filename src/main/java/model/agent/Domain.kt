package model.agent

/**
 * Defaults are mutable vars; this class never checks them against the matching range lists.
 */
data class Domain(
    val id: Int,                     // 领域ID
    val name: String,                // 领域名称
    val icon: String,                // 领域图标
    val description: String,         // 领域描述
    val intelligence_range: List<Int>,   // 智能范围
    val thinking_range: List<Int>,       // 思考范围
    val memory_range: List<Int>,         // 内存范围
    var default_intelligence: Int,       // 默认智能值
    var default_thinking: Int,           // 默认思考值
    var default_memory: Int              // 默认内存值
)
