package ui.helper

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update as compareAndSetUpdate

/**
 * Plain read then write, not compare-and-set; callers must not update concurrently.
 */
fun <T> MutableStateFlow<T>.update(function: (T)-> T) {
    value = function(value)
}

/**
 * Compare-and-set (kotlinx's update): HomeHelper's state is updated from several threads at once
 * (its actions, loaders and managers run on Dispatchers.IO), where a plain update loses changes.
 */
fun <T> MutableStateFlow<T>.updateState(function: (T) -> T) = compareAndSetUpdate(function)

@JvmName("updateFlow")
fun <T> update(flow: MutableStateFlow<T>, function: (T) -> T) = flow.compareAndSetUpdate(function)
