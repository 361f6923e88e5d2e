/*
 * Immutable value holding two strings, url and presigned_url, compared by value.
 */
package model.agent

data class UploadImageResp(val url:String, val presigned_url: String)
