/*
 * Turns each ShIP request into a typed suspend method over one SaltoShipTransport. A method writes
 * its request fields as XML text with leaf and node, then passes them to call. call wraps them in
 * a RequestCall with the RequestName, posts it and parses the reply. It then either throws
 * SaltoShipServerException for an Exception element or returns the reply's Params element. The
 * method reads the elements it needs into om objects with text, int, bool and list; the transport
 * is the only state, and close shuts it.
 */
package z9.drivers.salto.ship.client

import java.time.LocalDateTime
import org.w3c.dom.Element
import z9.drivers.salto.ship.om.GetInfoResponse
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionDoor
import z9.drivers.salto.ship.om.SaltoDbAccessPermissionZone
import z9.drivers.salto.ship.om.SaltoDbAuditTrailEvent
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadOut
import z9.drivers.salto.ship.om.SaltoDbDoor
import z9.drivers.salto.ship.om.SaltoDbDoorListReadIn
import z9.drivers.salto.ship.om.SaltoDbDoorListReadOut
import z9.drivers.salto.ship.om.SaltoDbDoorStatus
import z9.drivers.salto.ship.om.SaltoDbDoorStatusListIn
import z9.drivers.salto.ship.om.SaltoDbDoorStatusListOut
import z9.drivers.salto.ship.om.SaltoDbEntryList
import z9.drivers.salto.ship.om.SaltoDbGroup
import z9.drivers.salto.ship.om.SaltoDbMembershipDoorZone
import z9.drivers.salto.ship.om.SaltoDbOnlineDoorActionIn
import z9.drivers.salto.ship.om.SaltoDbOnlineDoorActionOut
import z9.drivers.salto.ship.om.SaltoDbOnlineDoorActionResult
import z9.drivers.salto.ship.om.SaltoDbStorageUploadYearHolidaysIn
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableWriteIn
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbUserInsertOrUpdateOut
import z9.drivers.salto.ship.om.SaltoDbZone
import z9.drivers.salto.ship.om.SaltoDbZoneListReadIn
import z9.drivers.salto.ship.om.SaltoDbZoneListReadOut
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.drivers.salto.spaces.SaltoShipPollEvtsIterator

/**
 * The ShIP API over [SaltoShipTransport]: each call is one `RequestCall` whose `Params` are
 * written from the om class, and whose reply `Params` are read back into om classes. A reply with
 * `<Exception>` throws [SaltoShipServerException].
 */
class SaltoShipClient(private val transport: SaltoShipTransport) : AutoCloseable {

    suspend fun getInfo(): GetInfoResponse {
        // GetInfo sends an empty Params, and each of the four reply elements that is missing
        // becomes null rather than an error.
        val params = call("GetInfo")
        return GetInfoResponse(
            params.text("ProtocolID"),
            params.text("ProtocolVersion"),
            params.text("DefaultLanguage"),
            params.text("DateTime"),
        )
    }

    suspend fun doorListRead(request: SaltoDbDoorListReadIn): SaltoDbDoorListReadOut {
        // leaf drops a null startingFromExtDoorId, so the first page is asked for with no start
        // element at all; UnblockingWrites goes as 1 or 0.
        val params = call(
            "SaltoDBDoorList.Read",
            leaf("UnblockingWrites", request.unblockingWrites),
            leaf("StartingFromExtDoorID", request.startingFromExtDoorId),
        )
        // A door without ExtDoorID throws NullPointerException, while a reply without a Doors
        // wrapper yields an empty list.
        val doors = params.list("Doors", "SaltoDBDoor").map { SaltoDbDoor(it.text("ExtDoorID")!!, it.text("Name")) }
        // EOF is null when absent, true for the text 1 or true, and false for any other text, so
        // the caller must decide what a null means for paging.
        return SaltoDbDoorListReadOut(doors, params.bool("EOF"))
    }

    suspend fun zoneListRead(request: SaltoDbZoneListReadIn): SaltoDbZoneListReadOut {
        val params = call(
            "SaltoDBZoneList.Read",
            leaf("UnblockingWrites", request.unblockingWrites),
            leaf("StartingFromExtZoneID", request.startingFromExtZoneId),
        )
        val zones = params.list("Zones", "SaltoDBZone").map { zone ->
            val members = zone.list("MembershipListDoorZone", "SaltoDBMembershipDoorZone")
            // A zone without a MembershipListDoorZone element still gets an empty SaltoDbEntryList
            // here, not null, and a member without ExtDoorID keeps a null id.
            SaltoDbZone(
                zone.text("ExtZoneID")!!,
                zone.text("Name"),
                SaltoDbEntryList(members.map { SaltoDbMembershipDoorZone(it.text("ExtDoorID")) }),
            )
        }
        return SaltoDbZoneListReadOut(zones, params.bool("EOF"))
    }

    suspend fun doorStatusList(request: SaltoDbDoorStatusListIn): SaltoDbDoorStatusListOut {
        // Only UnblockingWrites is sent and no EOF is read, so one call returns the whole status
        // list.
        val params = call("SaltoDBDoorStatusList.Read", leaf("UnblockingWrites", request.unblockingWrites))
        val statuses = params.list("Statuses", "SaltoDBDoorStatus").map {
            // int throws NumberFormatException on non-numeric text, and an absent status element
            // gives null.
            SaltoDbDoorStatus(
                it.text("DoorID")!!,
                it.int("CommStatus"),
                it.int("BatteryStatus"),
                it.int("TamperStatus"),
                it.int("DoorStatus"),
            )
        }
        return SaltoDbDoorStatusListOut(statuses)
    }

    suspend fun onlineDoorAction(request: SaltoDbOnlineDoorActionIn): SaltoDbOnlineDoorActionOut {
        // For doorId ("D1", true) and OPEN the Params are
        // <DoorID><ID>D1</ID><IsExtID>1</IsExtID></DoorID><Command>OPEN</Command>; the command
        // goes as its enum name.
        val params = call(
            "SaltoDBOnlineDoor.Action",
            node("DoorID", leaf("ID", request.doorId.id), leaf("IsExtID", request.doorId.isExtId)),
            leaf("Command", request.command),
        )
        // DoorID is required here, and a result counts as success only when ErrorCode is absent.
        val results = params.list("Results", "SaltoDBOnlineDoorActionResult").map {
            SaltoDbOnlineDoorActionResult(it.text("DoorID")!!, it.int("ErrorCode"), it.text("ErrorMessage"))
        }
        return SaltoDbOnlineDoorActionOut(results)
    }

    suspend fun upsertUser(user: SaltoDbUser): SaltoDbUserInsertOrUpdateOut {
        // Null names and a null calendarId are left out. Each list still writes its wrapper
        // element, empty when the list is empty, so an empty list is sent explicitly.
        val params = call(
            "SaltoDBUser.InsertOrUpdate",
            node(
                "SaltoDBUser",
                leaf("ExtUserID", user.extUserId),
                leaf("FirstName", user.firstName),
                leaf("LastName", user.lastName),
                leaf("CalendarID", user.calendarId),
                node("MembershipListUserGroup", *user.membershipListUserGroup.entries.map { leaf("ExtGroupID", it) }.toTypedArray()),
                doorPermissions("AccessPermissionListUserDoor", user.accessPermissionListUserDoor),
                zonePermissions("AccessPermissionListUserZone", user.accessPermissionListUserZone),
            ),
        )
        // Both reply fields are null when the server omits them.
        return SaltoDbUserInsertOrUpdateOut(params.text("ExtUserID"), params.int("PictureFileResult"))
    }

    suspend fun deleteUser(extUserId: String) {
        // A server Exception propagates with its code mapped, for example to USER_NOT_FOUND;
        // whether that counts as done is left to the caller.
        call("SaltoDBUser.Delete", leaf("ExtUserID", extUserId))
    }

    suspend fun upsertGroup(group: SaltoDbGroup) {
        // A null permission list writes the same empty wrapper as an empty one, unlike a null
        // leaf, which writes nothing.
        call(
            "SaltoDBGroup.InsertOrUpdate",
            node(
                "SaltoDBGroup",
                leaf("ExtGroupID", group.extGroupId),
                leaf("Name", group.name),
                doorPermissions("AccessPermissionListGroupDoor", group.accessPermissionListGroupDoor),
                zonePermissions("AccessPermissionListGroupZone", group.accessPermissionListGroupZone),
            ),
        )
    }

    suspend fun deleteGroup(extGroupId: String) {
        call("SaltoDBGroup.Delete", leaf("ExtGroupID", extGroupId))
    }

    suspend fun timezoneTableWrite(request: SaltoDbTimezoneTableWriteIn) {
        // Days are sorted in DayOfWeek order, Monday first, so the XML does not depend on the
        // set's iteration order. Times go as LocalTime text such as 08:00, and days as enum names
        // such as MONDAY.
        val tables = request.timeZoneTables.map { table ->
            val timezones = table.timezones.map { timezone ->
                node(
                    "SaltoDBTimezone",
                    leaf("StartTime", timezone.startTime),
                    leaf("EndTime", timezone.endTime),
                    node("Days", *timezone.days.sorted().map { leaf("DayOfWeek", it) }.toTypedArray()),
                )
            }
            node("SaltoDBTimezoneTable", leaf("TimezoneTableID", table.timezoneTableId), node("Timezones", *timezones.toTypedArray()))
        }
        // All tables are nested in TimeZoneTables, ahead of UnblockingWrites.
        call(
            "SaltoDBTimezoneTable.Write",
            node("TimeZoneTables", *tables.toTypedArray()),
            leaf("UnblockingWrites", request.unblockingWrites),
        )
    }

    suspend fun uploadYearHolidays(request: SaltoDbStorageUploadYearHolidaysIn) {
        val year = request.year
        // Holidays go in list order as ISO yyyy-MM-dd text, each in its own Holiday element.
        call(
            "SaltoDBStorage.UploadYearHolidays",
            node(
                "Year",
                leaf("CalendarID", year.calendarId),
                leaf("YearID", year.yearId),
                node("Holidays", *year.holidays.map { leaf("Holiday", it) }.toTypedArray()),
            ),
            leaf("UnblockingWrites", request.unblockingWrites),
        )
    }

    /** One page of audit-trail events from [SaltoShipPollEvtsIterator.nextEventId] on. */
    suspend fun auditTrailPage(iterator: SaltoShipPollEvtsIterator): SaltoDbAuditTrailReadOut {
        // Only nextEventId is read; advancing it and setting hasMore from the page is up to the
        // caller.
        val params = call("SaltoDBAuditTrail.Read", leaf("StartingFromEventID", iterator.nextEventId))
        // EventID, OperationID and DateTime are required, and a missing one throws. DateTime must
        // be ISO local date-time text without an offset, as LocalDateTime.parse expects.
        val events = params.list("Events", "SaltoDBAuditTrailEvent").map {
            SaltoDbAuditTrailEvent(
                it.int("EventID")!!,
                LocalDateTime.parse(it.text("DateTime")),
                it.int("OperationID")!!,
                it.text("ExtDoorID"),
                it.text("ExtUserID"),
            )
        }
        return SaltoDbAuditTrailReadOut(events)
    }

    override fun close() {
        // Closes the transport that the client was built with.
        transport.close()
    }

    /**
     * Each entry becomes a SaltoDBAccessPermissionDoor with ExtDoorID and, when not null,
     * TimezoneTableID.
     */
    private fun doorPermissions(name: String, list: SaltoDbEntryList<SaltoDbAccessPermissionDoor>?): String =
        node(name, *list?.entries.orEmpty().map {
            node("SaltoDBAccessPermissionDoor", leaf("ExtDoorID", it.extDoorId), leaf("TimezoneTableID", it.timezoneTableId))
        }.toTypedArray())

    /**
     * Same shape as doorPermissions, but for zones keyed by ExtZoneID.
     */
    private fun zonePermissions(name: String, list: SaltoDbEntryList<SaltoDbAccessPermissionZone>?): String =
        node(name, *list?.entries.orEmpty().map {
            node("SaltoDBAccessPermissionZone", leaf("ExtZoneID", it.extZoneId), leaf("TimezoneTableID", it.timezoneTableId))
        }.toTypedArray())

    /** Sends one request and returns the reply's `Params` element. */
    private suspend fun call(requestName: String, vararg params: String): Element {
        // Posts <RequestCall><RequestName>name</RequestName><Params>…</Params></RequestCall> with
        // the params joined in argument order, and empty strings from null leaves vanish. A
        // malformed reply throws from the parser.
        val reply = parseXml(
            transport.postShip(node("RequestCall", leaf("RequestName", requestName), node("Params", *params)))
        )
        // Exception is checked before Params, so an Exception reply throws even if it also carries
        // Params.
        reply.child("Exception")?.let { exception ->
            val code = exception.int("Code")
            throw SaltoShipServerException(
                SaltoShipErrorCode.fromCode(code),
                "$requestName failed with ShIP error $code: ${exception.text("Message")}",
            )
        }
        // A reply with neither element yields a new empty Params from the same document, so
        // callers' look-ups give null or empty lists instead of failing.
        return reply.child("Params") ?: reply.ownerDocument.createElement("Params")
    }
}
