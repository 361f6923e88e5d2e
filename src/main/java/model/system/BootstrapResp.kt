/*
 * Holds bootstrap version data and decides whether latest_version is newer than the fixed baseline
 * 1.1.0 by comparing numeric dot-separated segments from left to right.
 */
package model.system

data class BootstrapResp(
    val latest_version: String = "1.0.0",
    val runtime_version: String = "1.0.0",
    val deprecated: Boolean = false,
) {
    /**
     * 判断某个apk是否可以升级
     */
    fun needUpdate(): Boolean {
        try {
            val baseVersion = "1.1.0".split(".")
            val targetVersion = latest_version.split(".")
            // The shorter version is padded with zeros, so "1.1" equals "1.1.0" and the method
            // returns false.
            val maxLength = baseVersion.size.coerceAtLeast(targetVersion.size)
            for (i in 0 until maxLength) {
                val baseVersionItem: Int = baseVersion.getOrNull(i)?.run { this.toInt() } ?: 0
                val targetVersionItem: Int = targetVersion.getOrNull(i)?.run { this.toInt() } ?: 0
                if (baseVersionItem == targetVersionItem) {
                    continue
                }
                // The first differing segment decides: "1.2.0" against "1.1.0" differs at index 1,
                // and 2 > 1 gives true.
                return targetVersionItem > baseVersionItem
            }
            return false
        } catch (e: Throwable) {
            // A non-numeric segment such as "1.1.0-beta" makes toInt throw, and that counts as no
            // update.
            return false
        }
    }

}
