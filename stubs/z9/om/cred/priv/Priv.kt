// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.cred.priv

import java.util.Date
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.ForeignKey
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Inheritance
import javax.persistence.InheritanceType
import javax.persistence.JoinColumn
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import z9.om.dev.Dev
import z9.om.sched.Sched

enum class PrivType { ROLE }

/** A privilege: the devs (Doors or DevGroups) that it opens, in its Sched. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
class Priv {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    var name: String? = null
    @Enumerated(EnumType.STRING)
    var privType: PrivType? = null
    var lastModified: Date? = null
    @ManyToMany
    @JoinTable(
        name = "priv_dev",
        joinColumns = [JoinColumn(name = "priv_unid")],
        inverseJoinColumns = [
            JoinColumn(name = "dev_unid", foreignKey = ForeignKey(foreignKeyDefinition = "foreign key (dev_unid) references Dev on delete cascade")),
        ],
    )
    var devs: MutableList<Dev> = mutableListOf()
    @ManyToOne
    var sched: Sched? = null
}

@Entity
class Role : Priv() {
    init {
        privType = PrivType.ROLE
    }
}
