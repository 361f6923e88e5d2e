/*
 * Builds a JSON-RPC 2.0 "auth" request whose params may carry an access token.
 */
package model.websocket

/**
 * Сообщение аутентификации для WebSocket подключения
 */
data class AuthRequest(
    val jsonrpc: String = "2.0",
    val method: String = "auth",
    val params: Map<String, Any> = emptyMap(),
    val id: Int
) {
    companion object {
        /**
         * Создает сообщение аутентификации с токеном доступа
         */
        fun create(token: String? = null, id: Int = 2): AuthRequest {
            val params = mutableMapOf<String, Any>()
            // A null token leaves params empty, so no access_token key is sent.
            if (token != null) {
                params["access_token"] = token
            }
            
            // jsonrpc and method keep their defaults, and only params and id vary.
            return AuthRequest(
                params = params,
                id = id
            )
        }
    }
}
