/*
 * Marker bound for the events a BaseViewModel emits.
 */
package ui.base

interface IViewEvent
