package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

/**
 * startExecution 响应的 fastjson 类型引用。
 */
class StartExecutionTypeReference : TypeReference<ApiResponse<Any>>()
