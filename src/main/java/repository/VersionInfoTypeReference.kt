package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.system.VersionResp

/**
 * TypeReference for ApiResponse<VersionResp>
 */
class VersionInfoTypeReference : TypeReference<ApiResponse<VersionResp>>() {}
