/*
 * Carries a single nonce string as its only field.
 */
package model.agent

data class ExecutionAcquiredReq(
    val nonce: String,
)
