/*
 * Checks whether bundled Python and Chrome runtimes are present and current, publishes what needs
 * installing through a shared state flow, and unpacks the bundled zip archives with combined
 * progress. Callers send UiAction values to onAction, which runs each one on the IO dispatcher.
 * InitZipResources fills needUpdateResources in the shared ViewState, and UpZipResources reads
 * that field back, so it needs InitZipResources to have run first. After extraction the stored
 * version settings are written and the pending-update record is cleared, while UpdateDependencies
 * downloads from a given URL and records its version through a callback.
 */
package ui.helper

import config.SettingSharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import model.system.UpdateResource
import utils.FileUtil
import utils.ext.launchEx

object ResourcesHelper {
    private val events = Channel<ViewEvent>(Channel.BUFFERED)


    /**
     * Returns the MutableStateFlow itself, so callers can both collect it and write to it.
     */
    fun getState() = _state

    private val _state = MutableStateFlow(
        ViewState()
    )

    sealed class UiAction {
        data object InitZipResources : UiAction()
        data object UpZipResources : UiAction()
        data class UpdateDependencies(
            private val runtimeVersion: String,
            val dependenciesVersion: String,
            val dependenciesUrl: String
        ) : UiAction()
    }

    sealed class ViewEvent

    /**
     * process stays at -1 until an extraction starts, then holds 0 to 100 as set by
     * updateProgress.
     */
    data class ViewState(
        val needUpdateResources: UpdateResource = UpdateResource(),
        val process: Int = -1
    )

    private val uiAction = MutableSharedFlow<UiAction>(replay = 1)


    init {
        events.receiveAsFlow()
    }

    /**
     * Each call starts a new coroutine on Dispatchers.IO in a fresh scope and returns at once, so
     * two calls may run at the same time.
     */
    fun onAction(action: UiAction) {
        CoroutineScope(Dispatchers.IO).launchEx {
            when (action) {
                UiAction.InitZipResources -> {

                    var updateResource = UpdateResource()

                    // Python counts as present only if its folder exists and contains python.exe;
                    // an empty or partial folder is treated as missing.
                    val isExistPython =
                        FileUtil.getPythonDir().let { it.exists() && it.resolve("python.exe").exists() }
                    val isExistChrome =
                        FileUtil.getChromeDir().let { it.exists() && it.resolve("chrome.exe").exists() }

                    // Status 1: not installed, status 2: installed with an outdated version
                    if (!isExistPython) {
                        updateResource = updateResource.copy(isPython = true, pythonStatus = 1)
                    } else {
                        val spVersion = SettingSharedPreferences.instance.getSetting(
                            "python_sp_version"
                        )

                        // An empty stored version means no finished extraction was recorded, so an
                        // existing folder is still treated as not installed (status 1); any other
                        // value than the expected one marks it outdated (status 2), and a match
                        // leaves the flags unset.
                        if (spVersion.isEmpty()) {
                            updateResource = updateResource.copy(isPython = true, pythonStatus = 1)
                        } else if (spVersion != "1.0.5") {
                            updateResource = updateResource.copy(isPython = true, pythonStatus = 2)
                        }
                    }


                    if (!isExistChrome) {
                        updateResource = updateResource.copy(isChrome = true, chromeStatus = 1)
                    } else {
                        val spVersion = SettingSharedPreferences.instance.getSetting(
                            "chrome_sp_version"
                        )

                        // Same rules as for Python, checked against the Chrome version setting.
                        if (spVersion.isEmpty()) {
                            updateResource = updateResource.copy(isChrome = true, chromeStatus = 1)
                        } else if (spVersion != "1.0.0") {
                            updateResource = updateResource.copy(isChrome = true, chromeStatus = 2)
                        }
                    }

                    // Replaces needUpdateResources with the fresh result even when nothing needs
                    // updating, which also clears any earlier request.
                    _state.update {
                        it.copy(
                            needUpdateResources = updateResource
                        )
                    }

                    // When either auto flag is true, extraction starts at once through a second
                    // onAction call, which runs in its own coroutine and reads the state just
                    // written above.
                    if (updateResource.isPythonAuto || updateResource.isChromeAuto) {
                        onAction(UiAction.UpZipResources)
                    }

                    Unit
                }

                is UiAction.UpdateDependencies -> {
                    // The version setting is written only from the callback, so it is stored only
                    // when downloadDependencies invokes that callback.
                    FileUtil.downloadDependencies(action.dependenciesUrl) {
                        SettingSharedPreferences.instance.saveSetting(
                            "dependencies_sp_version", action.dependenciesVersion
                        )
                    }
                }

                UiAction.UpZipResources -> {
                    launchEx {
                        // Uses the flags left by the last InitZipResources; with both flags false
                        // nothing runs and process keeps its value.
                        val updateResource = _state.value.needUpdateResources

                        if (updateResource.isPython || updateResource.isChrome) {
                            val appDataDir = FileUtil.getAppDataDir()

                            // process goes to 0 before the archive sizes are read, so a progress
                            // display starts from zero.
                            resetProcess()

                            try {
                                // Totals cover every archive to be extracted, so progress runs
                                // once from 0 to 100 over both archives instead of restarting for
                                // each.
                                var totalFiles = 0
                                var totalBytes = 0L

                                if (updateResource.isPython) {
                                    val info = FileUtil.getZipInfo("python.zip")

                                    totalFiles += info.fileCount
                                    totalBytes += info.totalSize
                                }

                                if (updateResource.isChrome) {
                                    val info = FileUtil.getZipInfo("chrome-win.zip")

                                    totalFiles += info.fileCount
                                    totalBytes += info.totalSize
                                }

                                val total = FileUtil.TotalProgress(totalFiles, totalBytes)

                                var totalProcessedFiles = 0
                                var totalProcessedBytes = 0L

                                if (updateResource.isPython) {
                                    val folder = FileUtil.getPythonDir()

                                    // Reports the starting point before the old folder is deleted,
                                    // so the message shows during deletion.
                                    val totalProgress = FileUtil.UnzipProgress(
                                        0,
                                        total.totalFiles,
                                        0L,
                                        total.totalBytes,
                                        "updating Python ..."
                                    )

                                    updateProgress(totalProgress)


                                    // The old folder is removed first so files from an earlier
                                    // install do not stay mixed with the new ones.
                                    if (folder.exists() && folder.isDirectory) {
                                        FileUtil.deleteRecursively(folder)
                                    }

                                    // Offsets and totals are passed so the callback's figures are
                                    // already relative to the combined total; Python goes first,
                                    // so both offsets are 0 here.
                                    val progress = FileUtil.extractZipWithProgress(
                                        zipFileName = "python.zip",
                                        agentDir = appDataDir,
                                        fileOffset = totalProcessedFiles,
                                        byteOffset = totalProcessedBytes,
                                        totalFiles = total.totalFiles,
                                        totalBytes = total.totalBytes,
                                        onProgress = { updateProgress(it) }
                                    )

                                    // Python's processed counts become the Chrome offsets: with
                                    // 1,000 Python files out of 3,000 in total, Chrome starts
                                    // reporting at file 1,000, which is 33 percent.
                                    totalProcessedFiles += progress.filesProcessed
                                    totalProcessedBytes += progress.bytesProcessed
                                }

                                if (updateResource.isChrome) {
                                    val folder = FileUtil.getChromeDir()

                                    val totalProgress = FileUtil.UnzipProgress(
                                        totalProcessedFiles,
                                        total.totalFiles,
                                        totalProcessedBytes,
                                        total.totalBytes,
                                        "updating Chrome..."
                                    )

                                    updateProgress(totalProgress)


                                    if (folder.exists() && folder.isDirectory) {
                                        FileUtil.deleteRecursively(folder)
                                    }

                                    // The returned counts are not kept because no later step uses
                                    // them.
                                    FileUtil.extractZipWithProgress(
                                        zipFileName = "chrome-win.zip",
                                        agentDir = appDataDir,
                                        fileOffset = totalProcessedFiles,
                                        byteOffset = totalProcessedBytes,
                                        totalFiles = total.totalFiles,
                                        totalBytes = total.totalBytes,
                                        onProgress = { updateProgress(it) }
                                    )
                                }

                                // The final report sets 100 percent regardless of the exact counts
                                // the extractor returned.
                                updateProgress(
                                    FileUtil.UnzipProgress(
                                        total.totalFiles,
                                        total.totalFiles,
                                        total.totalBytes,
                                        total.totalBytes, "success！"
                                    )
                                )

                                onUnzipFinished(updateResource, null)

                            } catch (e: Exception) {
                                // Any exception from reading sizes, deleting or extracting lands
                                // here and is passed on as a message, so the stored versions are
                                // not advanced.
                                onUnzipFinished(updateResource, e.localizedMessage ?: e.toString())
                            }
                        }
                    }
                }
            }
        }
    }

    private fun resetProcess() {
        _state.update {
            it.copy(process = 0)
        }
    }


    private fun updateProgress(progress: FileUtil.UnzipProgress) {

        // Percent counts files only, with integer division: 45 of 300 files gives 4500 / 300 = 15.
        // A zero total gives 0 instead of dividing by zero, and byte counts and the message are
        // ignored.
        val percent =
            if (progress.totalFiles > 0) ((progress.currentFile * 100) / progress.totalFiles) else 0

        _state.update {
            it.copy(
                process = percent
            )
        }
    }


    /**
     * Both branches clear needUpdateResources, so a repeated UpZipResources does nothing until
     * InitZipResources runs again; process keeps its last value in either case.
     */
    private fun onUnzipFinished(updateResource: UpdateResource, errorMsg: String?) {

        if (errorMsg != null) {
            _state.update {
                it.copy(
                    needUpdateResources = UpdateResource()
                )
            }
        } else {
            // These saved strings must equal the ones compared in InitZipResources, or every check
            // will report the runtime as outdated.
            if (updateResource.isPython) {
                SettingSharedPreferences.instance.saveSetting(
                    "python_sp_version", "1.0.5"
                )
            }
            if (updateResource.isChrome) {
                SettingSharedPreferences.instance.saveSetting(
                    "chrome_sp_version", "1.0.0"
                )
            }
            _state.update {
                it.copy(
                    needUpdateResources = UpdateResource()
                )
            }
        }
    }

}
