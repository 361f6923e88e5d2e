/*
 * Holds cloud, desktop and mobile support flags, each defaulting to true.
 */
package model.agent

data class PlatformSupports(
    val cloud: Boolean = true,
    val desktop: Boolean = true,
    val mobile: Boolean = true
)
