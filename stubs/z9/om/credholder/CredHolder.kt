// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.credholder

import java.util.Date
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.JoinTable
import javax.persistence.ManyToMany
import z9.om.cred.priv.Priv

@Entity
class CredHolder {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    var firstName: String? = null
    var lastName: String? = null
    var account: Long? = null
    var lastModified: Date? = null
    @ManyToMany
    @JoinTable(
        name = "cred_holder_priv",
        joinColumns = [JoinColumn(name = "cred_holder_unid")],
        inverseJoinColumns = [JoinColumn(name = "priv_unid")],
    )
    var privs: MutableList<Priv> = mutableListOf()
}
