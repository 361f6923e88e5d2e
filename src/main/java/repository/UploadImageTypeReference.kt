package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.UploadImageResp

/**
 * TypeReference for upload image
 */
class UploadImageTypeReference : TypeReference<ApiResponse<UploadImageResp>>()
