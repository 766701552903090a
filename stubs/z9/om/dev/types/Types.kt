// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.dev.types

import javax.persistence.Entity
import javax.persistence.ForeignKey
import javax.persistence.JoinColumn
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import z9.om.dev.Dev

/** The connection settings that a driver's controller state is built from. */
@Entity
class Controller : Dev() {
    var address: String? = null
    var port: Int? = null
    var disableEncryption: Boolean = false
    var username: String? = null
    var password: String? = null
    /** A java.time zone id; the daemon's own zone when null. */
    var timeZone: String? = null
}

@Entity
class Door : Dev()

@Entity
class DevGroup : Dev() {
    @ManyToMany
    @JoinTable(
        name = "dev_group_member",
        joinColumns = [JoinColumn(name = "dev_group_unid")],
        inverseJoinColumns = [
            JoinColumn(name = "member_unid", foreignKey = ForeignKey(foreignKeyDefinition = "foreign key (member_unid) references Dev on delete cascade")),
        ],
    )
    var members: MutableList<Dev> = mutableListOf()
}
