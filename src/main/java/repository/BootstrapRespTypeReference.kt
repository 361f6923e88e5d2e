/*
 * Subclassing keeps the full generic type ApiResponse<BootstrapResp> for fastjson.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.system.BootstrapResp

class BootstrapRespTypeReference : TypeReference<ApiResponse<BootstrapResp>>()
