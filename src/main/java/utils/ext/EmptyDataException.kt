/*
 * IHttpException subtype with no message, for callers to catch by type.
 */
package utils.ext

class EmptyDataException : IHttpException()
