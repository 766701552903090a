// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.sync

import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.sched.Hol
import z9.om.sched.HolCal

/** The kinds of object that a driver keeps in step, each with its entity. */
enum class SyncObjType(val entityClass: Class<*>) {
    CRED_HOLDER(CredHolder::class.java),
    PRIV(Priv::class.java),
    HOLCAL(HolCal::class.java),
    HOL(Hol::class.java),
}
