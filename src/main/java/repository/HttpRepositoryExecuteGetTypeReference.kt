/*
 * Builds a fastjson TypeReference whose captured type is Any.
 */
package repository

import com.alibaba.fastjson.TypeReference

/**
 * The anonymous subclass lets TypeReference read its generic argument at runtime.
 */
public inline fun executeGetTypeReference(): TypeReference<Any> = object : TypeReference<Any>() {}
