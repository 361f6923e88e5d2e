/*
 * Reads the JVM's operating-system name, version and architecture properties.
 */
package unnamed

internal object SystemInfo {
    fun getOsName(): String = System.getProperty("os.name")

    fun getOsVersion(): String = System.getProperty("os.version")

    fun getOsArch(): String = System.getProperty("os.arch")
}
