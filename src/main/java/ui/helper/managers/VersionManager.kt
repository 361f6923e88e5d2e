/*
 * Fetches app version info and runtime dependency info from the repository on IO coroutine scopes
 * and forwards the results to VersionCallback. checkVersion stamps the caller's deprecated flag
 * onto the returned Version before passing it on. checkRuntimeVersion reports only when the
 * runtime version says its dependencies need updating. Errors from either request go to private
 * handlers that call nothing, so a failure reaches the callback as silence.
 */
package ui.helper.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import model.system.RuntimeVersionResp
import model.system.Version
import model.system.VersionResp
import repository.HttpRepository
import utils.ext.launchEx

/**
 * 版本管理器
 * 职责：统一管理版本检查和更新
 */
class VersionManager(private val repository: HttpRepository) {

    interface VersionCallback {
        fun onVersionInfo(version: Version)
        fun onRuntimeVersion(key: String, dependenciesVersion: String, dependenciesUrl: String)
    }

    /**
     * 检查应用版本
     */
    fun checkVersion(key: String, deprecated: Boolean, callback: VersionCallback) {
        launchEx(
            CoroutineScope(Dispatchers.IO),
            block = {
                repository.getVersionInfo(key,
                    { resp -> handleVersionResp(deprecated, callback, resp) },
                    { code, msg -> onVersionError(code, msg) }
                )
            }
        )
    }

    /**
     * 检查运行时版本（依赖）
     */
    fun checkRuntimeVersion(key: String?, callback: VersionCallback) {
        // A null key launches nothing, and no callback is made.
        key?.let {
            launchEx(
                CoroutineScope(Dispatchers.IO),
                block = {
                    repository.getRuntimeVersion(key,
                        { resp -> handleRuntimeVersionResp(callback, key, resp) },
                        { code, msg -> onRuntimeVersionError(code, msg) }
                    )
                }
            )
        }
    }

    private fun handleVersionResp(deprecated: Boolean, callback: VersionCallback,
        resp: VersionResp?) {
        // A null response or version yields no callback. The caller's flag overwrites whatever the
        // server sent; true also forces isShowDialog to true, while false leaves isShowDialog as
        // received.
        resp?.version?.let {
            it.deprecated = deprecated
            if(deprecated) {
                it.isShowDialog = true
            }
            callback.onVersionInfo(it)
        }
    }

    private fun handleRuntimeVersionResp(callback: VersionCallback, key: String,
        resp: RuntimeVersionResp?) {
        resp?.runtime_version?.let { runtimeVersion ->
            if (runtimeVersion.needUpdateDependencies()) {
                // A missing extra_data or missing fields become empty strings, so the callback
                // gets non-null values even when an update is needed but no details came back.
                val dependenciesVersion = runtimeVersion.extra_data?.dependenciesVersion ?: ""
                val dependenciesUrl = runtimeVersion.extra_data?.dependenciesUrl ?: ""
                callback.onRuntimeVersion(key, dependenciesVersion, dependenciesUrl)
            }
        }
    }

    private fun onVersionError(code: Int, msg: String) {
    }

    private fun onRuntimeVersionError(code: Int, msg: String) {
    }
}
