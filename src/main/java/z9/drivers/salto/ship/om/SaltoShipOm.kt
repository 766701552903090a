/*
 * Plain data holders for ShIP requests and replies: the In classes carry what the client writes,
 * and the Out and entity classes carry what it reads back. A nullable property marks an element
 * that may be absent; on requests, a null one is left out of the XML. The non-null ids are the
 * ones the client reads as required.
 */
package z9.drivers.salto.ship.om

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/*
 * Request and reply classes of the ShIP API. On the wire each property is an element named in the
 * server's casing (extDoorId -> ExtDoorID, eof -> EOF); SaltoShipClient does the mapping.
 */

data class GetInfoResponse(
    val protocolId: String?,
    val protocolVersion: String?,
    val defaultLanguage: String?,
    val dateTime: String?,
)

/** A wrapper list element on the wire, such as `MembershipList_Door_Zone`. */
data class SaltoDbEntryList<T>(val entries: List<T>)

data class SaltoDbDoor(val extDoorId: String, val name: String?)

/**
 * A null start asks for the first page.
 */
data class SaltoDbDoorListReadIn(val unblockingWrites: Boolean, val startingFromExtDoorId: String?)

/**
 * eof is null when the reply has no EOF element.
 */
data class SaltoDbDoorListReadOut(val doors: List<SaltoDbDoor>, val eof: Boolean?)

data class SaltoDbMembershipDoorZone(val extDoorId: String?)

/**
 * Nullable in type, but zoneListRead fills it with a list that may be empty.
 */
data class SaltoDbZone(
    val extZoneId: String,
    val name: String?,
    val membershipListDoorZone: SaltoDbEntryList<SaltoDbMembershipDoorZone>?,
)

data class SaltoDbZoneListReadIn(val unblockingWrites: Boolean, val startingFromExtZoneId: String?)

data class SaltoDbZoneListReadOut(val zones: List<SaltoDbZone>, val eof: Boolean?)

data class SaltoDbDoorStatusListIn(val unblockingWrites: Boolean)

data class SaltoDbDoorStatus(
    val doorId: String,
    val commStatus: Int?,
    val batteryStatus: Int?,
    val tamperStatus: Int?,
    val doorStatus: Int?,
)

data class SaltoDbDoorStatusListOut(val statuses: List<SaltoDbDoorStatus>)

/** An id that is the ExtID (external id) when [isExtId], else the server's own id. */
data class SaltoDbExternalID(val id: String, val isExtId: Boolean)

/**
 * The constant's name, OPEN, is the Command text sent.
 */
enum class SaltoOnlineActionCommand { OPEN }

data class SaltoDbOnlineDoorActionIn(val doorId: SaltoDbExternalID, val command: SaltoOnlineActionCommand)

data class SaltoDbOnlineDoorActionResult(val doorId: String, val errorCode: Int?, val errorMessage: String?) {
    /**
     * True only when no ErrorCode came back, so an ErrorCode of 0 counts as failure.
     */
    val isSuccess: Boolean get() = errorCode == null
}

data class SaltoDbOnlineDoorActionOut(val results: List<SaltoDbOnlineDoorActionResult>)

/**
 * A null timezoneTableId leaves TimezoneTableID out of the request.
 */
data class SaltoDbAccessPermissionDoor(val extDoorId: String, val timezoneTableId: Int?)

data class SaltoDbAccessPermissionZone(val extZoneId: String, val timezoneTableId: Int?)

/**
 * These lists are non-null, and an empty one is still sent as an empty wrapper element.
 */
data class SaltoDbUser(
    val extUserId: String,
    val firstName: String?,
    val lastName: String?,
    val calendarId: Int?,
    val membershipListUserGroup: SaltoDbEntryList<String>,
    val accessPermissionListUserDoor: SaltoDbEntryList<SaltoDbAccessPermissionDoor>,
    val accessPermissionListUserZone: SaltoDbEntryList<SaltoDbAccessPermissionZone>,
)

data class SaltoDbUserInsertOrUpdateOut(val extUserId: String?, val pictureFileResult: Int?)

/**
 * A null list here is sent the same as an empty one.
 */
data class SaltoDbGroup(
    val extGroupId: String,
    val name: String?,
    val accessPermissionListGroupDoor: SaltoDbEntryList<SaltoDbAccessPermissionDoor>?,
    val accessPermissionListGroupZone: SaltoDbEntryList<SaltoDbAccessPermissionZone>?,
)

/**
 * Days are a set with no order; the client sorts them when writing.
 */
data class SaltoDbTimezone(val startTime: LocalTime, val endTime: LocalTime, val days: Set<DayOfWeek>)

data class SaltoDbTimezoneTable(val timezoneTableId: Int, val timezones: List<SaltoDbTimezone>)

data class SaltoDbTimezoneTableWriteIn(val timeZoneTables: List<SaltoDbTimezoneTable>, val unblockingWrites: Boolean)

/**
 * Holidays are written in list order, not sorted.
 */
data class SaltoDbYear(val calendarId: Int, val yearId: Int, val holidays: List<LocalDate>)

data class SaltoDbStorageUploadYearHolidaysIn(val year: SaltoDbYear, val unblockingWrites: Boolean)

/**
 * eventId and operationId are non-null because the client throws when either is missing.
 */
data class SaltoDbAuditTrailEvent(
    val eventId: Int,
    val dateTime: LocalDateTime,
    val operationId: Int,
    val extDoorId: String?,
    val extUserId: String?,
)

data class SaltoDbAuditTrailReadOut(val events: List<SaltoDbAuditTrailEvent>)
