package ui.helper.managers

import repository.HttpRepository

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
}
