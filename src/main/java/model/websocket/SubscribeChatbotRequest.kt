package model.websocket

/**
 * 订阅机器人事件
 */
data class SubscribeChatbotRequest(
    /**
     * JSON-RPC 版本：2.0
     */
    val jsonrpc: String = "2.0",

    /**
     * RPC 方法名：subscribe_chatbot
     */
    val method: String = "subscribe_chatbot",

    /**
     * 请求参数
     */
    val params: Map<String, Any> = emptyMap(),
    val id: Int = 1
)
