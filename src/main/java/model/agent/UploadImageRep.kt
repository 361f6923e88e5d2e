/*
 * Immutable value pairing a content_type string with a Long file_size.
 */
package model.agent

data class UploadImageRep(val content_type: String, val file_size: Long)
