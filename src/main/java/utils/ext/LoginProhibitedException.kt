/*
 * IHttpException subtype with no message that also implements the Observed marker.
 */
package utils.ext

class LoginProhibitedException : IHttpException(), Observed
