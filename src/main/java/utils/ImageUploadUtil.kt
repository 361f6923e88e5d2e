/*
 * Uploads a local file's bytes by HTTP PUT to a presigned URL and reports the outcome as a sealed
 * Success or Error value instead of throwing. The companion holds one OkHttp client with 30-second
 * connect, read and write timeouts, shared by every call. The suspend function moves the blocking
 * file read and network request onto the IO dispatcher.
 */
package utils

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ImageUploadUtil {

    sealed class UploadResult {
        data class Success(val message: String) : UploadResult()
        data class Error(val message: String) : UploadResult()
    }

    companion object {
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        suspend fun uploadImageToPresignedUrl(
            filePath: String,
            uploadUrl: String,
            contentType: String
        ): UploadResult = withContext(Dispatchers.IO) {
            try {
                val file = File(filePath)
                if (!file.exists()) {
                    return@withContext UploadResult.Error("图片文件不存在")
                }

                // Reads the whole file into memory, so the request body is as large as the file.
                val fileBytes = file.readBytes()
                val mediaType = contentType.toMediaType()
                val requestBody = fileBytes.toRequestBody(mediaType)

                val request = Request.Builder()
                    .url(uploadUrl)
                    .put(requestBody)
                    .build()

                val response = httpClient.newCall(request).execute()

                // use closes the response on both branches; a non-2xx status becomes an Error
                // holding code and message, such as "403 Forbidden".
                response.use {
                    if (response.isSuccessful) {
                        UploadResult.Success("success")
                    } else {
                        UploadResult.Error("${response.code} ${response.message}")
                    }
                }
            } catch (e: Exception) {
                UploadResult.Error(e.message ?: "Unknown error")
            }
        }
    }
}
