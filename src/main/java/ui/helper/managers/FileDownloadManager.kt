package ui.helper.managers

import java.io.File
import repository.HttpRepository
import utils.FileUtil
import utils.ext.copyToClipboard

/**
 * Gestiona la descarga de archivos.
 */
class FileDownloadManager(
    private val repository: HttpRepository
) {

    /**
     * Callback para notificar el éxito o error de la descarga.
     */
    interface DownloadCallback {
        /**
         * Success can be reported with copiedToClipboard false, so the download and the clipboard
         * copy are reported separately.
         */
        fun onSuccess(fileUrl: String, localPath: String, copiedToClipboard: Boolean)
        fun onError(message: String)
    }

    /**
     * Saves the file at url into the user's Downloads folder and copies the saved path to the
     * clipboard.
     */
    suspend fun download(fileUrl: String, fileName: String, callback: DownloadCallback) {
        val target = File(System.getProperty("user.home"), "Downloads").resolve(File(fileName).name)
        runCatching {
            target.parentFile.mkdirs()
            FileUtil.downloadFile(fileUrl, target.toPath())
        }.onFailure {
            callback.onError(it.message ?: "Download failed")
        }.onSuccess {
            val copied = runCatching { target.absolutePath.copyToClipboard() }.isSuccess
            callback.onSuccess(fileUrl, target.absolutePath, copied)
        }
    }
}
