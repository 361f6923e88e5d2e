package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.oauth.OAuth2TokenResp

/**
 * TypeReference for ApiResponse<OAuth2TokenResp>.
 */
class OAuth2TokenTypeReference : TypeReference<ApiResponse<OAuth2TokenResp>>()
