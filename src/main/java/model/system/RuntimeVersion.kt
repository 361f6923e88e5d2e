/*
 * Describes a runtime release and checks whether its dependencies version differs from the version
 * stored in settings.
 */
package model.system

import config.SettingSharedPreferences

data class RuntimeVersion(
    val platform: Int = 0,
    val code: String = "1.0.0",
    val py_en_version: String? = "1.0.0",
    val py_env_url: String = "",

    val py_modules_version: String = "1.0.0",
    val py_modules_url: String = "",
    val extra_data: ExtraData?
) {
    data class ExtraData(
        val dependenciesUrl: String? = null,
        val dependenciesVersion: String? = null
    )

    fun needUpdateDependencies(): Boolean {
        if (extra_data != null) {
            try {
                // 本地是否已经存在
                val localDependenciesVersion: String? = SettingSharedPreferences.getSetting("dependencies_sp_version", "")
                // An update is needed only when the two strings differ, so equal versions, or both
                // being null, return false.
                if (localDependenciesVersion == extra_data?.dependenciesVersion) {
                    return false
                }
                return true
            } catch (e: Throwable) {
                // Any failure while reading settings suppresses the update instead of propagating.
                return false
            }
        }
        /**
         * Without extra_data there is no dependencies version to compare, so no update is
         * reported.
         */
        return false

    }
}
