/*
 * Subclassing fastjson's TypeReference keeps ApiResponse<Any> as a runtime type for JSON parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

class HttpRepositoryFinishExecutionExecutePostTypeReference : TypeReference<ApiResponse<Any>>()
