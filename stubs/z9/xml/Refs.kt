// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.xml

import org.hibernate.Hibernate
import z9.om.dev.Dev
import z9.om.dev.types.Door

class CredHolderRef {
    var unid: Long? = null
    var externalId: String? = null
}

/** A dev as it is named in log lines. */
open class DevRef(dev: Dev) {
    private val text = "${Hibernate.getClass(dev).simpleName}[unid=${dev.unid} name=${dev.name}]"

    override fun toString(): String = text
}

class DoorRef(door: Door) : DevRef(door)
