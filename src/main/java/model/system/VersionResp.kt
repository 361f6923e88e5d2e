/*
 * Holds exactly one required Version, with no default value.
 */
package model.system

data class VersionResp(
    val version: Version
)
