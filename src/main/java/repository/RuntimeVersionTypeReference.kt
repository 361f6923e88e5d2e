/*
 * Subclassing TypeReference keeps ApiResponse<RuntimeVersionResp> as a full generic type for
 * fastjson parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.system.RuntimeVersionResp

class RuntimeVersionTypeReference : TypeReference<ApiResponse<RuntimeVersionResp>>()
