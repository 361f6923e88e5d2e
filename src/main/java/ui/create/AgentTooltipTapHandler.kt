package ui.create

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Detects taps on the tooltip and ignores them.
 */
internal fun AgentTooltipTapHandler(): PointerInputEventHandler =
    PointerInputEventHandler {
        detectTapGestures(
            onTap = { _ ->
            }
        )
    }
