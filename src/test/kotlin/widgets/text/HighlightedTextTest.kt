/*
 * Renders HighlightedText once off screen; the test passes when drawing completes without an
 * exception.
 */
package widgets.text

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.use
import kotlin.test.Test

/** The console's agent names with the search text marked, drawn off screen. */
class HighlightedTextTest {
    @Test
    fun `a name whose lowercase is longer than itself draws with the search text marked`() {
        ImageComposeScene(400, 40) {
            // Lowercasing İ gives two characters, so the lowercase text is one character longer
            // than the original.
            HighlightedText("Agent_2 İstanbul bot", "bot", TextStyle.Default, Color.Yellow)
        }.use { it.render() }
    }
}
