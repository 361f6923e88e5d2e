/*
 * Turns a URI's raw query into a map of raw keys and values that are still percent-encoded, and
 * returns an empty map when there is no usable query.
 */
package utils

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

object UriUtil {

    @JvmStatic
    fun parseQuery(uri: URI): Map<String, String> {
        var query: Map<String, String> = mutableMapOf()
        try {
            val queryString = uri.rawQuery
            if (queryString.isNullOrEmpty()) return query

            if (queryString.contains("=")) {
                // Example: "a=1&b=&c=2=3" gives {a=1}, because "b=" loses its empty trailing part
                // and "c=2=3" has three parts, so both fail the size check; for duplicate keys the
                // last value wins.
                query = queryString.split("&".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    // only the decoded form is checked; the raw pair is what gets split
                    .filter { URLDecoder.decode(it, "UTF-8").isNotEmpty() }
                    .map { it.split("=".toRegex()).dropLastWhile { it.isEmpty() } }
                    .filter { it.size == 2 }
                    .associate { it[0] to it[1] }
            }
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return query
    }

}
