/*
 * Fastjson type token for parsing JSON into the generic ApiResponse<Any>.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

class FinishAgentLocalExecuteResponseType : TypeReference<ApiResponse<Any>>()
