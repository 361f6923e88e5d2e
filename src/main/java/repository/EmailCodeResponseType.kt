package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

/**
 * FastJSON type token for the e-mail code response.
 */
class EmailCodeResponseType : TypeReference<ApiResponse<Any?>>()
