/*
 * Holds only a nonce; same shape as ExecutionInfoReq but a separate type.
 */
package model.agent

data class ExecutionStartedReq(val nonce: String)
