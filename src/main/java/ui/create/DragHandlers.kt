/*
 * Groups callbacks for starting a drag on an agent, moving, and stopping.
 */
package ui.create

import androidx.compose.ui.geometry.Offset
import model.agent.PublicAgent

internal data class DragHandlers(val onStartDrag: (PublicAgent, Offset, Offset) -> Unit, val onStopDrag: () -> Unit, val onDrag: (Offset) -> Unit)
