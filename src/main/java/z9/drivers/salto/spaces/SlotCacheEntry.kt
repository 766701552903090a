package z9.drivers.salto.spaces

/**
 * A SALTO slot (TimezoneTableID or CalendarID) that holds a pushed Sched or HolCal, with the
 * source's lastModified at the push and, for calendars, the years pushed.
 */
data class SlotCacheEntry(
    val slotId: Int,
    val lastModifiedMillis: Long,
    val yearsPushed: Set<Int> = emptySet(),
)
