/*
 * Gives fastjson the full generic type ApiResponse<InviteCodeResp> for deserializing responses.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.user.InviteCodeResp

/**
 * Subclassing keeps the type arguments readable at runtime despite erasure.
 */
class InviteCodesTypeReference : TypeReference<ApiResponse<InviteCodeResp>>()
