/*
 * Uploads a local image in two stages: it first sends the image's MIME type and size to the
 * repository, and the response supplies a presigned URL and a final URL. It then sends the file to
 * the presigned URL through ImageUploadUtil. The outcome is reported through UploadCallback, and
 * each stage runs in its own new IO coroutine scope.
 */
package ui.helper.managers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import model.agent.UploadImageRep
import model.agent.UploadImageResp
import model.system.ImageResult
import repository.HttpRepository
import ui.helper.LoadingHelper
import utils.ImageUploadUtil
import utils.ext.launchEx

/**
 * 图片上传管理器
 * 职责：统一管理图片上传流程
 */
class ImageUploadManager(private val repository: HttpRepository) {

    interface UploadCallback {
        fun onUploadSuccess(result: ImageResult, resultUrl: String)
        fun onUploadError(message: String)
    }

    /**
     * 上传图片
     */
    fun uploadImage(token: String, agentId: Int, result: ImageResult, callback: UploadCallback) {
        // onStart passes the loading state to LoadingHelper, but only this first request has it;
        // the second launch sets no onStart, so the file transfer itself shows no loading state.
        launchEx(
            CoroutineScope(Dispatchers.IO),
            onStart = { loading ->
                setLoading(this, loading)
            }
        ) {
            // Repository failures pass their message straight through, while a failed file
            // transfer reports a fixed text instead.
            repository.uploadImage(
                token, agentId,
                UploadImageRep(result.mimeType, result.fileSize),
                { resp -> handleUploadResp(result, callback, resp) },
                { _, msg -> callback.onUploadError(msg) }
            )
        }
    }

    /**
     * 处理上传响应
     */
    private fun handleUploadResp(
        result: ImageResult,
        callback: UploadCallback,
        resp: UploadImageResp?
    ) {
        // A null response ends silently, and neither callback fires.
        resp?.let {
            // The presigned URL is used only as the transfer target; on success the caller gets
            // it.url instead.
            val presignedUrl = it.presigned_url
            launchEx(
                CoroutineScope(Dispatchers.IO),
                block = {
                    val uploadResult = ImageUploadUtil.uploadImageToPresignedUrl(
                        result.filePath, presignedUrl, result.mimeType
                    )
                    when (uploadResult) {
                        is ImageUploadUtil.UploadResult.Success ->
                            callback.onUploadSuccess(result, it.url)
                        is ImageUploadUtil.UploadResult.Error ->
                            callback.onUploadError("图片上传失败")
                    }
                }
            )
        }
    }

    /**
     * 加载状态控制
     */
    private fun setLoading(scope: CoroutineScope, loading: Boolean) {
        LoadingHelper.dispatch(LoadingHelper.UiAction.SetLoading(loading))
    }
}
