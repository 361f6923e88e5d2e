/*
 * Marker bound for the state a BaseViewModel holds.
 */
package ui.base

interface IViewState
