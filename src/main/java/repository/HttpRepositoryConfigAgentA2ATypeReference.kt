/*
 * Subclassing captures the full generic type ApiResponse<ConfigA2AResp>, so fastjson can
 * deserialize into it despite type erasure.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.ConfigA2AResp

class HttpRepositoryConfigAgentA2ATypeReference : TypeReference<ApiResponse<ConfigA2AResp>>()
