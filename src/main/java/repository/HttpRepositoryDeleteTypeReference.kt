/*
 * Hands fastjson the full generic type ApiResponse<Any> for parsing JSON.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

/**
 * Subclassing keeps the type argument, which erasure would otherwise drop at runtime.
 */
internal class HttpRepositoryDeleteTypeReference : TypeReference<ApiResponse<Any>>()
