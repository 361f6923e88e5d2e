/*
 * Gives fastjson a reusable type token for parsing responses as ApiResponse<Any>.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

class HttpRepositoryRegistryChainIdTypeReference : TypeReference<ApiResponse<Any>>()
