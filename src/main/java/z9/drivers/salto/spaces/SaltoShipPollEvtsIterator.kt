package z9.drivers.salto.spaces

import z9.drivers.apisync.ApiSyncPollEvtsIterator

/**
 * Where the audit-trail poll goes on: the next EventID to ask for, and whether the last page was
 * full, so that the poll asks again in the same pass.
 */
class SaltoShipPollEvtsIterator : ApiSyncPollEvtsIterator {
    /**
     * 0 on a new iterator. The poll asks from this EventID on.
     */
    var nextEventId: Int = 0
    override var hasMore: Boolean = false
}
