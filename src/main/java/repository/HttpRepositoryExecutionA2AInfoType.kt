package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentRuntime

/**
 * Type token used by Fastjson to parse JSON into ApiResponse<AgentRuntime>.
 * Subclassing preserves generic type information at runtime.
 */
class HttpRepositoryExecutionA2AInfoType : TypeReference<ApiResponse<AgentRuntime>>()
