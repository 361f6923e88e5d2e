/*
 * Empty marker interface that some of the exception types here implement.
 */
package utils.ext

interface Observed
