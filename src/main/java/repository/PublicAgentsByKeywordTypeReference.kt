/*
 * Captures the generic ApiResponse<PublicAgentsResp> type so fastjson can deserialize it.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.PublicAgentsResp

private class PublicAgentsByKeywordTypeReference :
    TypeReference<ApiResponse<PublicAgentsResp>>()
