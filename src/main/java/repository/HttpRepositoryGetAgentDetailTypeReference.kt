/*
 * Subclassing TypeReference keeps the generic ApiResponse<AgentDetailResp> type for fastjson
 * deserialization.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentDetailResp

class HttpRepositoryGetAgentDetailTypeReference :
    TypeReference<ApiResponse<AgentDetailResp>>()
