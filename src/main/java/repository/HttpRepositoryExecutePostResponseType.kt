package repository

import com.alibaba.fastjson.TypeReference
import model.ApiResponse

// 为 fastjson 保留 ApiResponse 的泛型类型信息
val executePostResponseType = object : TypeReference<ApiResponse<Any>>() {}
