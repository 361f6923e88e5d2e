package ui.helper

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Plain read then write, not compare-and-set; callers must not update concurrently.
 */
fun <T> MutableStateFlow<T>.update(function: (T)-> T) {
    value = function(value)
}

fun <T> MutableStateFlow<T>.updateState(function: (T) -> T) = update(function)

@JvmName("updateFlow")
fun <T> update(flow: MutableStateFlow<T>, function: (T) -> T) = flow.update(function)
