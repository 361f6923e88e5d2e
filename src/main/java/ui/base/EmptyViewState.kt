/*
 * Marker state that holds no data.
 */
package ui.base

class EmptyViewState : IViewState
