/*
 * Describes an image file by name, size, MIME type and path; the path defaults to empty.
 */
package model.system

data class ImageResult(
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val filePath: String = ""
)
