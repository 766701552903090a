// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object NullSafe {
    fun isNullOrBlank(text: String?): Boolean = text.isNullOrBlank()
}

object UnobfuscatedLoggerFactory {
    fun getLogger(type: Class<*>): Logger = LoggerFactory.getLogger(type)
}
