/*
 * Marker interface with no members, visible only within this module.
 */
package utils.ext

internal interface Ignorable
