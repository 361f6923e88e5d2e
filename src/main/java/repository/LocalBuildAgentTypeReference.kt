/*
 * Captures the generic ApiResponse<LocalBuildResp> type so fastjson can deserialize it.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.LocalBuildResp

internal class LocalBuildAgentTypeReference : TypeReference<ApiResponse<LocalBuildResp>>() {
}
