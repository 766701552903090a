// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.db

import java.util.Date
import org.hibernate.Session
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode

/** Builds an [Evt] stamped now; its fields are set on [evt]. */
class EvtBuilder(evtCode: EvtCode?) {
    val evt = Evt().also {
        it.evtCode = evtCode
        it.evtTime = Date()
    }

    constructor(evtCodeAndSubCode: EvtCodeAndSubCode) : this(null as EvtCode?) {
        evt.evtCodeAndSubCode = evtCodeAndSubCode
    }

    fun evtAccountRef(accountRef: Long?): EvtBuilder = apply { evt.evtAccountRef = accountRef }
}

class SessionHolder(val session: Session)
