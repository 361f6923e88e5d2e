package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AutopilotTaskResp

/**
 * 类说明：
 * - 用于 fastjson 泛型解析的 TypeReference 封装，承载 ApiResponse<AutopilotTaskResp> 结构。
 */
class HttpRepositoryAutopilotTaskTypeRef : TypeReference<ApiResponse<AutopilotTaskResp>>()
