/*
 * Wraps one nonce string as an immutable value compared by content.
 */
package model.agent

data class ExecutionInfoReq(val nonce: String)
