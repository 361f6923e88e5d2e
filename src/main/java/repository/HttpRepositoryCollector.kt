/*
 * Adapts a flow of envelopes to two callbacks: each emitted value calls exactly one of them,
 * onSuccess with data when code is 0, and onFailure with code and message otherwise.
 */
package repository

import kotlinx.coroutines.flow.FlowCollector
import model.ApiResponse

private class HttpRepositoryCollector<T>(
    private val onSuccess: (T) -> Unit,
    private val onFailure: (code: Int, message: String) -> Unit
) : FlowCollector<ApiResponse<T>> {
    override suspend fun emit(value: ApiResponse<T>) {
        if (value.isSuccess()) {
            // The cast is unchecked, so a null data still reaches onSuccess.
            onSuccess(value.data as T)
        } else {
            // A null msg is passed on as an empty string.
            onFailure(value.code, value.msg ?: "")
        }
    }
}
