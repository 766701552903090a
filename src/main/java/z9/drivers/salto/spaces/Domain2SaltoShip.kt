package z9.drivers.salto.spaces

import java.time.DayOfWeek
import java.time.ZoneId
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionDoor
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionZone
import z9.drivers.salto.ship.om.SaltoDbAuditTrailEvent
import z9.drivers.salto.ship.om.SaltoDbEntryList
import z9.drivers.salto.ship.om.SaltoDbGroup
import z9.drivers.salto.ship.om.SaltoDbTimezone
import z9.drivers.salto.ship.om.SaltoDbTimezoneTable
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbYear
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCodeAndSubCode.*
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.util.UnobfuscatedLoggerFactory

/**
 * Logger for this file's mapping code.
 */
private val logger = UnobfuscatedLoggerFactory.getLogger(Domain2SaltoShip::class.java)

/**
 * Op codes that count as an opening of the door. The ranges skip 23 and 24, which no table here
 * describes. The set also takes in 33 to 36 ("Door closed") and the locker codes 123 and 125, so
 * membership here means an operation was carried out, not strictly that the door opened.
 */
private val OPENING_OP_CODES: Set<Int> =
    (16..22).toSet() + (25..29).toSet() + setOf(33, 34, 35, 36, 123, 125)

/**
 * Op codes for a refused opening ("Opening not allowed"). The gaps at 86, 94 and 99 are
 * deliberate: 99 is only a warning and 86 and 94 have no description. 104 falls inside 100..104
 * although its description is "Key deleted". 111, a refused closing, is not in this set.
 */
private val REJECTION_OP_CODES: Set<Int> =
    (81..85).toSet() +
            (87..93).toSet() +
            (95..98).toSet() +
            (100..104).toSet() +
            setOf(107)

/**
 * Op codes with a direct event mapping. Several op codes share one event, so start and end of
 * emergency opening both map to DOOR_UNLOCKED, and 121/122 (bolt out/in) map to
 * DOOR_LOCKED/DOOR_UNLOCKED. An op code absent here gets no entry from this map, and a lookup of
 * it returns null.
 */
private val SPECIFIC_OP_CODE_TO_EVT_CODE: Map<Int, EvtCodeAndSubCode> = mapOf(

    42 to DURESS,               // Duress alarm
    47 to DOOR_OFFLINE,         // Communication with the reader lost
    48 to DOOR_ONLINE,          // Communication with the reader reestablished
    52 to DOOR_LOCKED,          // Locked
    53 to DOOR_UNLOCKED,        // Unlocked
    56 to DOOR_UNLOCKED,        // Start of emergency opening (online)
    57 to DOOR_UNLOCKED,        // End of emergency opening (online)
    58 to DOOR_LOCKED,          // Start of emergency closing (online)
    59 to DOOR_LOCKED,          // End of emergency closing (online)
    60 to DOOR_FORCED,          // Alarm: intrusion
    61 to TAMPER,               // Alarm: tamper
    62 to DOOR_HELD,            // Door left opened (DLO)
    67 to TAMPER_NORMAL,        // End of tamper alarm
    115 to BATTERY_LOW,         // Low battery level
    121 to DOOR_LOCKED,         // Bolt out
    122 to DOOR_UNLOCKED,       // Bolt inside
    1000 to DOOR_ONLINE,        // Communication with the device reestablished
    1001 to DOOR_OFFLINE        // Communication with the device lost
)

/**
 * Readable text for each op code. It has more codes than the event or category sets, for example
 * 1, 8 and 37 to 41, so a code can have a description and still have no event mapping. A code
 * missing here returns null from the map.
 */
private val OP_CODE_DESCRIPTION: Map<Int, String> = mapOf(

    // Opening or closing notification
    1 to "Opening or closing",

    // Renovation / maintenance events
    8 to "New renovation code for key (online)",
    112 to "New renovation code for door",

    // Opening events
    16 to "Door opened (inside handle)",
    17 to "Door opened (key)",
    18 to "Door opened (key and keypad)",
    19 to "Door opened (multiple guest key)",
    20 to "Door opened (unique opening)",
    21 to "Door opened (switch)",
    22 to "Door opened (mechanical key)",
    25 to "Door opened (PPD)",
    26 to "Door opened (keypad)",
    27 to "Door opened (spare key)",
    28 to "Door opened (online)",
    29 to "Door most probably opened (key and PIN)",

    // Office mode (keypad)
    31 to "Start of office mode (keypad)",
    32 to "End of office mode (keypad)",

    // Closing events
    33 to "Door closed (key)",
    34 to "Door closed (key and keypad)",
    35 to "Door closed (keypad)",
    36 to "Door closed (switch)",

    // Energy saving device
    37 to "Key inserted (energy saving device)",
    38 to "Key removed (energy saving device)",
    39 to "Room prepared (energy saving device)",

    // Privacy
    40 to "Start of privacy",
    41 to "End of privacy",

    // Duress
    42 to "Duress alarm",

    // Communication events
    47 to "Communication with the reader lost",
    48 to "Communication with the reader reestablished",

    // Office mode
    49 to "Start of office mode",
    50 to "End of office mode",

    // Hotel guest
    51 to "Hotel guest cancelled",
    55 to "New hotel guest key",

    // Lock state
    52 to "Locked",
    53 to "Unlocked",
    121 to "Bolt out",
    122 to "Bolt inside",

    // Programming
    54 to "Door programmed with spare key",

    // Emergency opening / closing
    56 to "Start of emergency opening (online)",
    57 to "End of emergency opening (online)",
    58 to "Start of emergency closing (online)",
    59 to "End of emergency closing (online)",

    // Alarms
    60 to "Alarm: intrusion",
    61 to "Alarm: tamper",
    62 to "Door left opened (DLO)",
    63 to "End of door left opened",
    64 to "End of intrusion alarm",
    67 to "End of tamper alarm",

    // Office mode (online)
    65 to "Start of office mode (online)",
    66 to "End of office mode (online)",

    // Automatic / key update events
    68 to "Automatic change",
    69 to "Key updated in 'out of site' mode (online)",
    70 to "Expiration extended (offline)",
    72 to "Access point updated",
    76 to "Key updated (online)",
    78 to "Key deleted (online)",

    // Server communication
    79 to "Communication with the server lost",
    80 to "Communication with the server established",

    // Opening not allowed reasons
    81 to "Opening not allowed: key not activated",
    82 to "Opening not allowed: key expired",
    83 to "Opening not allowed: key out of date",
    84 to "Opening not allowed: invalid key",
    85 to "Opening not allowed: out of time",
    87 to "Opening not allowed: key does not override privacy",
    88 to "Opening not allowed: old guest key",
    89 to "Opening not allowed: invalid key due to cancel key or check-out",
    90 to "Opening not allowed: antipassback",
    91 to "Opening not allowed: second double key not presented",
    92 to "Opening not allowed: no authorization",
    93 to "Opening not allowed: invalid PIN",
    95 to "Opening not allowed: door in emergency state",
    96 to "Opening not allowed: key cancelled",
    97 to "Opening not allowed: unique opening key already used",
    98 to "Opening not allowed: incompatible renovation number",
    99 to "Warning: key has not been completely updated",
    100 to "Opening not allowed: run out of battery",
    101 to "Opening not allowed: it is not possible to audit opening",
    102 to "Opening not allowed: locker occupancy timeout",
    103 to "Opening not allowed: refused by host",

    // Key deletion
    104 to "Key deleted",

    // Opening not allowed: manipulated data
    107 to "Opening not allowed: key with data manipulated",

    // Closing not allowed
    111 to "Closing not allowed: door in emergency state",

    // PPD
    113 to "PPD connection",

    // Time change
    114 to "DST (daylight saving time)",

    // Battery
    115 to "Low battery level",

    // Incomplete open/close operation
    119 to "Open/close operation not completed",

    // Lock restart
    120 to "Lock restarted",

    // Locker events
    123 to "Locker taken",
    125 to "Locker released",

    // Device communication
    1000 to "Communication with the device reestablished",
    1001 to "Communication with the device lost",
)

/**
 * A CredHolder is the SALTO user with this prefix before its unid, and a Role the SALTO group
 * with [EXT_GROUP_ID_PREFIX] before its unid.
 */
private const val EXT_USER_ID_PREFIX = "z9-credholder-"
private const val EXT_GROUP_ID_PREFIX = "z9-role-"

/**
 * Maps the daemon's objects to ShIP om classes, and ShIP audit-trail events to event builders.
 */
class Domain2SaltoShip(
    private val defaultTimeZone: ZoneId,
    private val logPrefix: String,
) {
    /**
     * The user's groups are its Roles; its other privs give it door and zone permissions of its
     * own.
     */
    fun toSaltoDbUser(credHolder: CredHolder, calendarId1: Int?, schedTable: (Sched) -> Int): SaltoDbUser {
        val (roles, otherPrivs) = credHolder.privs.partition { it.privType == PrivType.ROLE }
        return SaltoDbUser(
            extUserId = EXT_USER_ID_PREFIX + credHolder.unid,
            firstName = credHolder.firstName,
            lastName = credHolder.lastName,
            calendarId = calendarId1,
            membershipListUserGroup = SaltoDbEntryList(roles.map { EXT_GROUP_ID_PREFIX + it.unid }),
            accessPermissionListUserDoor = permissions(otherPrivs, DevType.DOOR, schedTable, ::SaltoDbAccessPermissionDoor),
            accessPermissionListUserZone = permissions(otherPrivs, DevType.DEV_GROUP, schedTable, ::SaltoDbAccessPermissionZone),
        )
    }

    fun toSaltoDbGroup(role: Role, schedTable: (Sched) -> Int): SaltoDbGroup = SaltoDbGroup(
        extGroupId = EXT_GROUP_ID_PREFIX + role.unid,
        name = role.name,
        accessPermissionListGroupDoor = permissions(listOf(role), DevType.DOOR, schedTable, ::SaltoDbAccessPermissionDoor),
        accessPermissionListGroupZone = permissions(listOf(role), DevType.DEV_GROUP, schedTable, ::SaltoDbAccessPermissionZone),
    )

    /** One entry for each imported dev of [devType] that a priv opens, in the priv's Sched. */
    private fun <T> permissions(
        privs: List<Priv>,
        devType: DevType,
        schedTable: (Sched) -> Int,
        entry: (String, Int?) -> T,
    ): SaltoDbEntryList<T> = SaltoDbEntryList(privs.flatMap { priv ->
        val externalIds = priv.devs.filter { it.devSubType == devType }.mapNotNull { it.externalId }
        val timezoneTableId = if (externalIds.isEmpty()) null else priv.sched?.let(schedTable)
        externalIds.map { entry(it, timezoneTableId) }
    })

    /** Each interval's days are DayOfWeek names, separated by commas. */
    fun toSaltoDbTimezoneTable(sched: Sched, slotId: Int): SaltoDbTimezoneTable = SaltoDbTimezoneTable(
        slotId,
        sched.intervals.map { interval ->
            val days = interval.days.split(',').map { DayOfWeek.valueOf(it.trim().uppercase()) }.toSet()
            SaltoDbTimezone(interval.fromTime, interval.toTime, days)
        },
    )

    fun toSaltoDbYear(holCal: HolCal, year: Int, slotId: Int): SaltoDbYear =
        SaltoDbYear(slotId, year, holCal.hols.map { it.date }.filter { it.year == year }.sorted())

    /**
     * Returns null, so that the event is skipped, for an op code with no event mapping.
     */
    fun toEvtBuilder(
        saltoEvent: SaltoDbAuditTrailEvent,
        session: Session,
        controller: Controller,
        accountRef: Long?,
    ): EvtBuilder? {
        val opCode = saltoEvent.operationId
        val evtCode = SPECIFIC_OP_CODE_TO_EVT_CODE[opCode] ?: when (opCode) {
            in OPENING_OP_CODES -> ACCESS_GRANTED
            in REJECTION_OP_CODES -> ACCESS_DENIED
            else -> null
        }
        if (evtCode == null) {
            logger.debug("${logPrefix}toEvtBuilder: SALTO eventId=${saltoEvent.eventId} op code $opCode has no event; skipped")
            return null
        }
        val credHolderUnid = saltoEvent.extUserId
            ?.takeIf { it.startsWith(EXT_USER_ID_PREFIX) }?.removePrefix(EXT_USER_ID_PREFIX)?.toLongOrNull()
        return EvtBuilder(evtCode).evtAccountRef(accountRef).apply {
            evt.externalId = "salto-audit:${saltoEvent.eventId}"
            evt.evtTime = Date.from(saltoEvent.dateTime.atZone(defaultTimeZone).toInstant())
            evt.dev = saltoEvent.extDoorId?.let {
                DbFacade.findDevByExternalId(session, it, DevPlatform.SALTO_SPACES, DevType.DOOR)
            }
            evt.credHolder = credHolderUnid?.let { session.get(CredHolder::class.java, it) }
            evt.text = OP_CODE_DESCRIPTION[opCode]
            evt.controller = controller
        }
    }
}
