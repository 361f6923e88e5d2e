/*
 * Open IOException subclass whose message defaults to null; the other exceptions here extend it.
 */
package utils.ext

import java.io.IOException

open class IHttpException(message: String? = null) : IOException(message)
