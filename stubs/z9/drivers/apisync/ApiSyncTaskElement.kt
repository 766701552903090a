// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.drivers.apisync

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import z9.om.sync.SyncObjType

/**
 * One object to write to the remote side: an update carries [obj] and [syncUpdateSpec], a delete
 * (the object is gone) carries [syncStateElement]. The driver fills [apiUpdate] or [apiDelete].
 */
class ApiSyncTaskElement(val syncObjType: SyncObjType, val objUnid: Long, val obj: Any?) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
    var syncUpdateSpec: SyncStateElement? = null
    var syncStateElement: SyncStateElement? = null
}

/** What was last written for one object to one controller, with the remote side's tag for it. */
@Entity
class SyncStateElement(
    var controllerUnid: Long?,
    @Enumerated(EnumType.STRING)
    var syncObjType: SyncObjType,
    var objUnid: Long,
) {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0
    var lastModifiedMillis: Long? = null
    var remoteTag: String? = null
}

class UnusedApiSyncSelectiveDeleteIterator

/** Where a driver's event poll goes on; [hasMore] asks for another poll in the same pass. */
interface ApiSyncPollEvtsIterator {
    val hasMore: Boolean
}
