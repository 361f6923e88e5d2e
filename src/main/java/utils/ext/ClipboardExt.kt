/*
 * Puts the character sequence's text on the system clipboard as plain text.
 */
package utils.ext

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * 复制到剪切板
 */
fun CharSequence.copyToClipboard() {
    Toolkit.getDefaultToolkit().systemClipboard
        .setContents(StringSelection(this.toString()), null)
}
