/*
 * Subclassing TypeReference keeps the generic type ApiResponse<AutopilotResp> available at runtime
 * for fastjson parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AutopilotResp

class AutoPilotResponseType : TypeReference<ApiResponse<AutopilotResp>>()
