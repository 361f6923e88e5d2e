/*
 * Holds the fastjson type token for parsing ApiResponse<SaveAgentResp> replies.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.SaveAgentResp

val saveAgentResponseType = object : TypeReference<ApiResponse<SaveAgentResp>>() {}
