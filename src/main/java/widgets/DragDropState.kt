package widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal val LazyListItemInfo.contentEndOffset: Int
    get() {
        // Main-axis position of the item's far edge, in pixels.
        return offset + size
    }

/**
 * State holder for drag-and-drop operations in LazyColumn/LazyRow
 */
class DragDropState(
    internal val lazyListState: LazyListState,
    private val scope: CoroutineScope,
    internal val onMove: (Int, Int) -> Int?
) {

    // Currently dragged item index in items
    var draggedIndex by mutableStateOf<Int?>(null)
        internal set

    internal val dragChannel = Channel<Float>()
    internal var dragOffset by mutableFloatStateOf(0f)

    // Used to obtain initial offset on drag start
    private val initialOffset = mutableIntStateOf(0)

    internal fun setInitialOffset(value: Int) {
        initialOffset.intValue = value
    }

    // Keeps the dragged index while the item animates back into place
    internal var pendingDraggedIndex by mutableStateOf<Int?>(null)
        private set
    internal var fromIndex: Int? = null
    internal var toIndex: Int? = null
    internal var offsetAnimatable = Animatable(0f)

    init {
        resetDragState()
    }

    // Reset all temporary state
    fun resetDragState() {
        draggedIndex = null
        dragOffset = 0f
        setInitialOffset(0)
        fromIndex = null
        toIndex = null
        pendingDraggedIndex = null
        // Reset the animatable to avoid leftover animation offsets
        scope.launch {
            offsetAnimatable.snapTo(0f)
        }
    }

    // Offset of the dragged item relative to its laid-out position
    val draggedItemDelta: Float
        get() {
            val draggedItemInfo = draggedItemInfo
            // Returns 0 when the dragged item has scrolled out of the visible items.
            if (draggedItemInfo != null) {
                // Example: drag started with the item at 100 px and moved 30 px, and the item is
                // now laid out at 80 px, so the delta is 130 - 80 = 50.
                val draggedItemStartOffset = initialOffset.intValue + dragOffset
                return (draggedItemStartOffset - draggedItemInfo.offset)
            }
            return 0f
        }

    // Find the layout info for the dragged item
    internal val draggedItemInfo: LazyListItemInfo?
        get() = lazyListState.layoutInfo.visibleItemsInfo.find {
            it.index == draggedIndex
        }

    fun onDragInterrupted() {
        if (draggedIndex != null) {
            // Keeps the index visible to the item while it springs back; it is cleared only after
            // the animation ends.
            pendingDraggedIndex = draggedIndex
            // Snap to current drag position
            val snapFrom = draggedItemDelta
            scope.launch {
                offsetAnimatable.snapTo(snapFrom)
                offsetAnimatable.animateTo(
                    0f,
                    animationSpec = spring(
                        stiffness = 400f,
                        visibilityThreshold = 1f
                    )
                )
                pendingDraggedIndex = null
            }
        }
        dragOffset = 0f
        draggedIndex = null
        setInitialOffset(0)
        fromIndex = null
        toIndex = null
    }
}
