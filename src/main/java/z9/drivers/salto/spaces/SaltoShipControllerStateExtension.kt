package z9.drivers.salto.spaces

import z9.drivers.salto.ship.om.GetInfoResponse

/**
 * The driver's own part of a controller's state: the server's GetInfo reply and the slots that
 * the Scheds and HolCals were pushed into on this connection.
 */
class SaltoShipControllerStateExtension {
    var getInfoResponse: GetInfoResponse? = null
    val timezoneTableCacheBySchedUnid: MutableMap<Long, SlotCacheEntry> = mutableMapOf()
    val calendarCacheByHolCalUnid: MutableMap<Long, SlotCacheEntry> = mutableMapOf()

    /**
     * After this, no Sched or HolCal is known to hold a slot on this connection.
     */
    fun resetSlotCaches() {
        timezoneTableCacheBySchedUnid.clear()
        calendarCacheByHolCalUnid.clear()
    }
}
