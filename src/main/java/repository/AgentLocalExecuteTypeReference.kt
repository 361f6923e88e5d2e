/*
 * A named fastjson type token for ApiResponse<AgentLocalExecuteResp> deserialization.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentLocalExecuteResp

class AgentLocalExecuteTypeReference : TypeReference<ApiResponse<AgentLocalExecuteResp>>()
