/*
 * A lazy vertical list whose rows can be reordered by long-press dragging. LazyColumnDragAndDrop
 * handles the gestures and the list reordering, rememberDragDropState builds a DragDropState bound
 * to the LazyListState, and DraggableItem lifts and shifts the row whose index matches
 * draggedIndex. While dragging, the row under the dragged row's center becomes the target, and the
 * state's onMove copies the list, moves one element and hands the new list to the caller's onMove.
 * draggedIndex then follows the moved row. When no row lies under the center, onDrag sends a
 * scroll amount through dragChannel, and a loop in rememberDragDropState applies it with scrollBy.
 */
package widgets

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import java.awt.Cursor

@Composable
fun<T> LazyColumnDragAndDrop(
    modifier: Modifier = Modifier,
    list: List<T> = mutableListOf(),
    onMove: (list: List<T>) -> Unit = {},
    state: LazyListState = rememberLazyListState(),
    canDrag: (index: Int) -> Boolean = { true },
    content: @Composable (scope: ColumnScope, dragging: Boolean, index: Int, item: T) -> Unit,
) {
    // This value is the key of the drag state. The LaunchedEffect overwrites it once after the
    // first composition, which changes the key, so the remembered DragDropState is rebuilt and
    // reset.
    var currentTimeMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        currentTimeMillis = System.currentTimeMillis()
    }

    // The drag handler below outlives recompositions, so it asks the latest canDrag.
    val currentCanDrag by rememberUpdatedState(canDrag)
    // Returns the dragged row's new index. The caller's onMove gets a fresh copy of the list even
    // when nothing moved.
    val dragDropState = rememberDragDropState(
        state,
        onMove = { from, to ->
            val reordered = ArrayList<T>()
            reordered.addAll(list)
            val movedIndex = if (from == to) {
                from
            } else {
                // The item takes the place of the one it is over (one past the end: the last place)
                val target = to.coerceAtLeast(0).coerceAtMost(reordered.size - 1)
                if (target == from) {
                    from
                } else {
                    // Removing before inserting makes target the item's final index: [A,B,C,D]
                    // from 0 to 2 gives [B,C,A,D].
                    reordered.add(target, reordered.removeAt(from))
                    target
                }
            }
            onMove(reordered)
            movedIndex
        },
        key = currentTimeMillis,
    )

    // Reset both when the key changes and when leaving composition, so no old drag index survives
    // into a new state.
    DisposableEffect(currentTimeMillis) {
        dragDropState.resetDragState()
        onDispose { dragDropState.resetDragState() }
    }

    // The hand cursor shows only while a row is held. It is built from an AWT cursor, which ties
    // this to desktop Compose.
    val awtCursor = if (dragDropState.draggedIndex != null) {
        PointerIcon(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
    } else {
        PointerIcon(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .pointerHoverIcon(awtCursor)
            .pointerInput(dragDropState) {
                // The pressed row is the visible row whose vertical span contains the press. If
                // there is none, or canDrag refuses it, the drag state is left untouched.
                detectDragGesturesAfterLongPress(
                    onDragStart = { offset ->
                        dragDropState.lazyListState.layoutInfo.visibleItemsInfo
                            .firstOrNull { item -> offset.y.toInt() in item.offset..(item.offset + item.size) }
                            ?.takeIf { currentCanDrag(it.index) }
                            ?.also {
                                // Both indexes start at the pressed row. fromIndex is cleared so
                                // the first move is not skipped.
                                dragDropState.draggedIndex = it.index
                                dragDropState.toIndex = it.index
                                dragDropState.setInitialOffset(it.offset)
                                dragDropState.fromIndex = null
                            }
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragDropState.dragOffset += dragAmount.y

                        val draggedItemInfo = dragDropState.draggedItemInfo ?: return@detectDragGesturesAfterLongPress
                        val draggedTop = draggedItemInfo.offset + dragDropState.draggedItemDelta
                        val draggedBottom = draggedTop + draggedItemInfo.size
                        val draggedCenter = draggedTop + (draggedBottom - draggedTop) / 2f
                        val visibleItems = dragDropState.lazyListState.layoutInfo.visibleItemsInfo

                        val targetIndex = visibleItems
                            .firstOrNull { item ->
                                draggedCenter.toInt() in item.offset..item.contentEndOffset &&
                                    draggedItemInfo.index != item.index
                            }
                            ?.index
                            ?: visibleItems.lastOrNull()?.takeIf { draggedCenter > it.contentEndOffset }?.let {
                                it.index + 1
                            }
                            ?: run {
                                dragDropState.fromIndex = null
                                when {
                                    dragDropState.dragOffset > 0f ->
                                        (draggedBottom - dragDropState.lazyListState.layoutInfo.viewportEndOffset).coerceAtLeast(0f)
                                    dragDropState.dragOffset < 0f ->
                                        (draggedTop - dragDropState.lazyListState.layoutInfo.viewportStartOffset).coerceAtMost(0f)
                                    else -> 0f
                                }.takeIf { it != 0f }?.let { scrollDelta ->
                                    dragDropState.dragChannel.trySend(scrollDelta)
                                }
                                null
                            }

                        if (targetIndex != null) {
                            val currentIndex = draggedItemInfo.index
                            // fromIndex is the index the row last moved into; a target equal to it
                            // is skipped so the same move is not requested again.
                            if (currentIndex != targetIndex && dragDropState.fromIndex != targetIndex) {
                                val firstVisibleItemIndex = dragDropState.lazyListState.firstVisibleItemIndex
                                // The lazy list keeps its position by the first visible item. When
                                // that item takes part in the move, pinning the current index and
                                // offset stops the list from jumping along with it.
                                if (currentIndex == firstVisibleItemIndex) {
                                    dragDropState.lazyListState.requestScrollToItem(
                                        index = dragDropState.lazyListState.firstVisibleItemIndex,
                                        scrollOffset = dragDropState.lazyListState.firstVisibleItemScrollOffset,
                                    )
                                } else if (targetIndex == firstVisibleItemIndex) {
                                    dragDropState.lazyListState.requestScrollToItem(
                                        index = dragDropState.lazyListState.firstVisibleItemIndex,
                                        scrollOffset = dragDropState.lazyListState.firstVisibleItemScrollOffset,
                                    )
                                }
                                // A null result means no move was applied, so fromIndex is
                                // cleared.
                                val resolvedSwappedIndex = dragDropState.onMove(currentIndex, targetIndex)
                                if (resolvedSwappedIndex != null) {
                                    // If onMove clamped the target back to the current index,
                                    // nothing swapped and fromIndex is cleared.
                                    val swapped = resolvedSwappedIndex != currentIndex
                                    dragDropState.draggedIndex = resolvedSwappedIndex
                                    dragDropState.fromIndex = if (swapped) targetIndex else null
                                } else {
                                    dragDropState.fromIndex = null
                                }
                            }
                        }
                    },
                    onDragEnd = { dragDropState.onDragInterrupted() },
                    onDragCancel = { dragDropState.onDragInterrupted() },
                )
            },
        state = state,
        contentPadding = PaddingValues(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Indexes are positions in the current list. After a move, the caller's new list
        // recomposes the rows and draggedIndex already points at the moved one.
        itemsIndexed(list) { index, item ->
            DraggableItem(this, dragDropState, index) { dragging, itemIndex ->
                content(this, dragging, itemIndex, item)
            }
        }
    }
}

@Composable
fun rememberDragDropState(lazyListState: LazyListState, onMove: (Int, Int) -> Int?, key: Any? = null): DragDropState {
    val coroutineScope = rememberCoroutineScope()
    // The state outlives recompositions, so it calls the latest onMove (and the list it reads).
    val currentOnMove by rememberUpdatedState(onMove)
    // Rebuilt when the list state or key changes. onMove goes through currentOnMove, so the kept
    // state never holds an old lambda.
    val dragDropState = remember(lazyListState, key) {
        DragDropState(lazyListState = lazyListState, scope = coroutineScope, onMove = { from, to -> currentOnMove(from, to) })
    }

    // Also runs on first composition, so every new key starts with a cleared drag.
    LaunchedEffect(key) {
        dragDropState.resetDragState()
    }

    // Scroll container when user drag beyond container border height
    LaunchedEffect(dragDropState) {
        // Lives as long as this state. receive suspends until onDrag sends an amount, and the loop
        // is cancelled when the state changes or leaves composition.
        while (true) {
            val diff = dragDropState.dragChannel.receive()
            lazyListState.scrollBy(diff)
        }
    }

    return dragDropState
}

@Composable
fun DraggableItem(scope: LazyItemScope, state: DragDropState, index: Int, modifier: Modifier = Modifier, noAnimation: Boolean = false, content: @Composable ColumnScope.(isDragging: Boolean, index: Int) -> Unit) {
    // Dragging is matched by index, so draggedIndex must follow each move.
    val dragging = state.draggedIndex == index
    // zIndex 1 draws the lifted row above its neighbors. The dragged row follows draggedItemDelta,
    // and the row at pendingDraggedIndex follows offsetAnimatable. Other rows animate their
    // placement with fades off, unless noAnimation is set.
    val placementModifier = when {
        dragging -> Modifier
            .zIndex(1f)
            .graphicsLayer { translationY = state.draggedItemDelta }

        state.pendingDraggedIndex != null && index == state.pendingDraggedIndex -> {
            Modifier
                .zIndex(1f)
                .graphicsLayer { translationY = state.offsetAnimatable.value }
        }

        noAnimation -> Modifier
        else -> with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) }
    }

    Column(
        modifier = modifier.then(placementModifier),
    ) {
        content(dragging, index)
    }
}
