// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** The object, unproxied, as [type]; null when it is not one. */
    fun <T> proxySafeCast(obj: Any?, type: Class<T>): T? = Hibernate.unproxy(obj).let { if (type.isInstance(it)) type.cast(it) else null }
}
