/*
 * Draws text with each case-insensitive, non-overlapping match of highlight on a background color,
 * in one Text that ends in an ellipsis past maxLines. The string is built left to right: plain
 * runs are appended as they are, and each match goes inside a pushed span style.
 */
package widgets.text

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun HighlightedText(
    text: String,
    highlight: String,
    style: TextStyle,
    color: Color,
    maxLines: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
) {
    val annotatedString =
        buildAnnotatedString {
            // An empty highlight would match at startIndex without moving it forward, looping
            // forever, so the text is appended whole instead.
            if (highlight.isEmpty()) {
                append(text)
            } else {
                var startIndex = 0
                val endIndex = text.length
                while (startIndex < endIndex) {
                    // Case is ignored char by char, the same way on every device locale, so the
                    // index is one in text even where lowercasing would change its length.
                    val matchIndex =
                        text.indexOf(
                            string = highlight,
                            startIndex = startIndex,
                            ignoreCase = true,
                        )
                    // With no match left, the rest goes in unstyled and the scan stops.
                    if (matchIndex == -1) {
                        append(text.substring(startIndex))
                        break
                    }
                    // Example: "Cat cat" with highlight "cat" matches at 0 with no leading run,
                    // then at 4 after appending " ", and the loop ends when startIndex reaches 7.
                    if (matchIndex > startIndex) {
                        append(text.substring(startIndex, matchIndex))
                    }
                    // Matches are marked with a background color
                    val highlightIndex = pushStyle(
                        SpanStyle(
                            background = color,
                        )
                    )
                    try {
                        append(
                            text.substring(
                                matchIndex,
                                (matchIndex + highlight.length),
                            )
                        )
                    } finally {
                        // Popping in finally keeps the style stack balanced even if append throws.
                        pop(highlightIndex)
                    }
                    startIndex = (matchIndex + highlight.length)
                }
            }
        }
    Text(
        modifier = modifier,
        text = annotatedString,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = style
    )
}
