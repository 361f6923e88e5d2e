/*
 * Gives fastjson a reusable type token for parsing ChatbotHistoryRpcResponse JSON.
 */
package ui.helper.managers

import com.alibaba.fastjson.TypeReference

import model.websocket.ChatbotHistoryRpcResponse

/**
 * Subclassing keeps the type argument readable at runtime through the generic superclass.
 */
class ChatbotHistoryTypeReference : TypeReference<ChatbotHistoryRpcResponse>()
