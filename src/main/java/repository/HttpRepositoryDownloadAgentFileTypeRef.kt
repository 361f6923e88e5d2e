/*
 * Keeps the generic type ApiResponse<AgentDownLoadFileResp> at runtime so fastjson can parse into
 * it.
 */
package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse
import model.agent.AgentDownLoadFileResp

class HttpRepositoryDownloadAgentFileTypeRef : TypeReference<ApiResponse<AgentDownLoadFileResp>>() {

}
