/*
 * Fastjson type token for ApiResponse<UserResp>, keeping its generic argument for parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.user.UserResp

class GetUserInfoTypeReference : TypeReference<ApiResponse<UserResp>>()
