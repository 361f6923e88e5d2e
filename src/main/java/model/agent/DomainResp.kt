/*
 * Wraps a list of Domain entries, each carrying its ranges and default values.
 */
package model.agent

data class DomainResp(
    val domains: List<Domain>,
)
