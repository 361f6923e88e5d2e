/*
 * Repository calls parse replies into this envelope; only code decides isSuccess.
 */
package model

/**
 * The server's envelope: code 0 is success and data holds the payload.
 */
data class ApiResponse<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
) {
    fun isSuccess(): Boolean = code == 0
}
