package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.BlockchainResp

// 为通用类型引用创建具体化的引用类
class BlockchainsTypeReference : TypeReference<ApiResponse<BlockchainResp>>()
