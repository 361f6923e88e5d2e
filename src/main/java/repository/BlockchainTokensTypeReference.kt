/*
 * Captures ApiResponse<BlockchainTokenResp> as a runtime generic type for fastjson parsing.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.BlockchainTokenResp

class BlockchainTokensTypeReference : TypeReference<ApiResponse<BlockchainTokenResp>>()
