/*
 * Reusable fastjson type token for parsing ApiResponse envelopes with LocalBuildResp data.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.LocalBuildResp

class LocalRefineAgentTypeReference : TypeReference<ApiResponse<LocalBuildResp>>()
