/*
 * Internal IHttpException subtype that also implements the Observed marker interface.
 */
package utils.ext

internal class HttpResultException : IHttpException(), Observed
