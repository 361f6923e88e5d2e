/*
 * Wraps a single RuntimeVersion as the response payload.
 */
package model.system

data class RuntimeVersionResp(
    val runtime_version: RuntimeVersion
)
