/*
 * IllegalStateException subtype tagged with Observed; unlike its neighbours, it is not an
 * IOException.
 */
package utils.ext

class NoLoginException : IllegalStateException(), Observed
