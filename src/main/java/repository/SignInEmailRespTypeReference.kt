package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.user.SignInEmailResp

/**
 * Type token used to parse the signIn response.
 */
class SignInEmailRespTypeReference : TypeReference<ApiResponse<SignInEmailResp>>()
