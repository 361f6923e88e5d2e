/*
 * Carries the full ApiResponse<AgentResp> generic type for fastjson parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentResp

class AgentsTypeReference : TypeReference<ApiResponse<AgentResp>>()
