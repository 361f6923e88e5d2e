/*
 * Supplies fixed selector settings through SelectorProperties, each wrapped by
 * rememberUpdatedState so callers read it as State that follows a new instance passed in on
 * recomposition.
 */
package widgets.wheel

import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

@Immutable
class DefaultSelectorProperties(
    private val isEnabled: Boolean,
    private val selectorShape: Shape,
    private val selectorColor: Color,
    private val borderStroke: BorderStroke?,
) : SelectorProperties {

    @Composable
    override fun enabled(): State<Boolean> {
        return rememberUpdatedState(isEnabled)
    }

    @Composable
    override fun shape(): State<Shape> {
        return rememberUpdatedState(selectorShape)
    }

    @Composable
    override fun color(): State<Color> {
        return rememberUpdatedState(selectorColor)
    }

    @Composable
    override fun border(): State<BorderStroke?> {
        return rememberUpdatedState(borderStroke)
    }
}
