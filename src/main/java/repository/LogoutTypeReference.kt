/*
 * Makes ApiResponse<Any> a concrete type for fastjson generic parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

class LogoutTypeReference : TypeReference<ApiResponse<Any>>()
