/*
 * Carries the full generic type so fastjson can parse nullable category responses.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.CategoriesResp

internal class PublicAgentsByDomainTypeReference : TypeReference<ApiResponse<CategoriesResp?>?>()
