/*
 * Builds a user-agent string from a fixed product token plus the OS name, version and architecture
 * from SystemInfo, recomputed on every read.
 */
package net

import unnamed.SystemInfo

object UserAgentBuilder {

    @JvmStatic
    val userAgent: String
        get() {
            val builder = StringBuilder()

            // Result has the form "Agentics/1.1.0 (name version; arch)".
            builder.append("Agentics").append('/').append("1.1.0")
            builder.append(" (").append(SystemInfo.getOsName())
            builder.append(" ").append(SystemInfo.getOsVersion())
            builder.append("; ").append(SystemInfo.getOsArch()).append(")")
            return builder.toString()
        }
}
