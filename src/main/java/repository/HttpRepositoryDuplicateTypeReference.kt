package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentDuplicateResp

/**
 * Fastjson 类型引用（用于解析 ApiResponse<AgentDuplicateResp>）
 */
private class HttpRepositoryDuplicateTypeReference : TypeReference<ApiResponse<AgentDuplicateResp>>() {}
