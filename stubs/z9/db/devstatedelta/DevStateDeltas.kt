// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.db.devstatedelta

import kotlin.reflect.KMutableProperty1
import z9.db.EvtBuilder
import z9.om.dev.Dev
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState

/** A new value for one state aspect of a Dev, with the event to record when it changes. */
abstract class DevStateDelta<T>(
    val value: T,
    val evtBuilder: EvtBuilder?,
    private val aspect: KMutableProperty1<Dev, T>,
) {
    /** Sets the aspect; false when it already had the value. */
    fun applyTo(dev: Dev): Boolean {
        if (aspect.get(dev) == value) return false
        aspect.set(dev, value)
        return true
    }
}

class CommStateDelta(state: CommState, evtBuilder: EvtBuilder) :
    DevStateDelta<CommState?>(state, evtBuilder, Dev::commState)

class CommEncryptionStateDelta(state: CommEncryptionState) :
    DevStateDelta<CommEncryptionState?>(state, null, Dev::commEncryptionState)

class CommOfflineReasonDelta(reason: CommOfflineReason?) :
    DevStateDelta<CommOfflineReason?>(reason, null, Dev::commOfflineReason)

class BatteryStateDelta(state: BatteryState, evtBuilder: EvtBuilder) :
    DevStateDelta<BatteryState?>(state, evtBuilder, Dev::batteryState)

class TamperStateDelta(state: TamperState, evtBuilder: EvtBuilder) :
    DevStateDelta<TamperState?>(state, evtBuilder, Dev::tamperState)

class DoorLocalStateDelta(state: DoorLocalState, evtBuilder: EvtBuilder) :
    DevStateDelta<DoorLocalState?>(state, evtBuilder, Dev::doorLocalState)
