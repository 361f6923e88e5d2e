/*
 * Fastjson type token that keeps the generic ApiResponse<DomainResp> type for parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.DomainResp

class AgentDomainsTypeReference : TypeReference<ApiResponse<DomainResp>>()
