/*
 * Base for screen view models that hold a state StateFlow and a one-shot event SharedFlow. A
 * subclass supplies createInitialState. updateState replaces the current state by applying a
 * function to it, and setEvent emits an event from viewModelScope.
 */
package ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

abstract class BaseViewModel<S : IViewState, E : IViewEvent> : ViewModel() {

    /**
     * The _state initializer forces this right away, so createInitialState runs during base
     * construction, before subclass fields are set.
     */
    private val initialState: Lazy<S> = lazy { createInitialState() }
    abstract fun createInitialState(): S

    private val _state: MutableStateFlow<S> = MutableStateFlow(initialState.value)
    val state: StateFlow<S> get() = _state

    /**
     * It has no replay or buffer, so an event emitted while nothing collects is lost.
     */
    private val _events: MutableSharedFlow<E> = MutableSharedFlow()
    val events: SharedFlow<E> = _events.asSharedFlow()

    fun updateState(newState: (S) -> S) {
        // StateFlow does not notify collectors if the new state equals the old one.
        _state.value = newState(state.value)
    }

    fun setEvent(event: E) {
        viewModelScope.launch {
            _events.emit(event)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels pending setEvent emissions.
        viewModelScope.coroutineContext.cancelChildren()
    }
}
