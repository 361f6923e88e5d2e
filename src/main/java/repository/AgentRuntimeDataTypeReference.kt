/*
 * Reusable fastjson type token that keeps the generic ApiResponse<AgentRuntimeData> type at
 * runtime.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentRuntimeData

class AgentRuntimeDataTypeReference : TypeReference<ApiResponse<AgentRuntimeData>>()
