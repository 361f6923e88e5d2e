/*
 * Describes one navigation tab: its label, icon, and optional screen or external link.
 */
package ui.home

internal data class NavigationTabData(
    val text: String,
    val icon: String,
    val screen: Int? = null,
    val externalUrl: String? = null
)
