/*
 * Captures the full generic type ApiResponse<PublicAgentResp> for fastjson deserialization.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.PublicAgentResp

class PublicAgentDetailTypeRef : TypeReference<ApiResponse<PublicAgentResp>>()
