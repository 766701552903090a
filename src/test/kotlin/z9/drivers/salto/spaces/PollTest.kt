/*
 * Checks how polled audit-trail events and door statuses reach the database. Op codes map to evt
 * codes or are skipped, and a poll without its iterator resumes from the last stored audit evt.
 * Each door state change is recorded once.
 */
package z9.drivers.salto.spaces

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.om.credholder.CredHolder
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommState
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode

class PollTest {
    @Test
    fun `audit-trail events become evts by op code, and unmapped op codes are skipped`() {
        // The op codes are 17, 1, 61 and 92; the test expects 1 to be skipped and the others to
        // map to ACCESS_GRANTED, TAMPER and ACCESS_DENIED.
        val events = event(1, 17, "D1", "z9-credholder-1") + event(2, 1, "D1") + event(3, 61, "D1") + event(4, 92, "D1")
        DriverFixture(shipData(door("D1"), events = events)).use { f ->
            f.save(CredHolder().apply { lastName = "Ada" })

            // Event 1 names z9-credholder-1, so the CredHolder saved first is expected to get unid
            // 1 in the fresh database and be linked to that evt.
            f.driver.runPass()

            val evts = f.auditEvts()
            // Each audit evt's externalId is salto-audit: followed by the EventID.
            assertEquals(listOf("salto-audit:1", "salto-audit:3", "salto-audit:4"), evts.map { it.externalId })
            assertEquals(
                listOf(EvtCodeAndSubCode.ACCESS_GRANTED, EvtCodeAndSubCode.TAMPER, EvtCodeAndSubCode.ACCESS_DENIED),
                evts.map { it.evtCodeAndSubCode },
            )
            assertEquals("Ada", evts[0].credHolder?.lastName)
            assertEquals("D1", evts[0].dev?.externalId)
            assertEquals(f.controller.unid, evts[0].controller?.unid)
        }
    }

    @Test
    fun `the poll resumes after the last stored event and stores no event twice`() =
        DriverFixture(shipData(door("D1"), events = event(1, 17, "D1") + event(2, 17, "D1"))).use { f ->
            f.driver.runPass()
            // Without its iterator the poll starts again from the most recent stored event.
            f.inSession { it.createQuery("delete from Evt e where e.externalId = :id").setParameter("id", "salto-audit:1").executeUpdate() }
            // The server now lists events 1 to 3 while salto-audit:1 is gone from the database.
            // With the iterator cleared, the poll starts after salto-audit:2, so only event 3 is
            // added and event 1 is not restored.
            f.dataFile.writeText(shipData(door("D1"), events = event(1, 17, "D1") + event(2, 17, "D1") + event(3, 17, "D1")))
            f.state.pollEvtsIterator = null
            f.driver.pollEvts(f.state)
            assertEquals(listOf("salto-audit:2", "salto-audit:3"), f.auditEvts().map { it.externalId })

            // A last evt that names no audit event restarts the poll from 0: stored events are skipped.
            f.save(Evt().apply { controller = f.controller; externalId = "manual" })
            // The newest evt is now manual, which names no EventID, so the poll asks from 0.
            // Events 2 and 3 are skipped as already stored, and event 1 comes back last.
            f.state.pollEvtsIterator = null
            f.driver.pollEvts(f.state)
            assertEquals(listOf("salto-audit:2", "salto-audit:3", "manual", "salto-audit:1"), f.auditEvts().map { it.externalId })
        }

    @Test
    fun `door statuses set the doors' state and record each change`() {
        // The test expects CommStatus 1, BatteryStatus 2, TamperStatus 1 and DoorStatus 4 to read
        // as ONLINE, BATTERY_CRITICAL, TAMPER and UNLOCKED.
        val statuses = "<SaltoDBDoorStatus><DoorID>D1</DoorID><CommStatus>1</CommStatus><BatteryStatus>2</BatteryStatus>" +
            "<TamperStatus>1</TamperStatus><DoorStatus>4</DoorStatus></SaltoDBDoorStatus>"
        DriverFixture(shipData(door("D1"), statuses = statuses)).use { f ->
            f.driver.runPass()

            val door = f.all(Door::class.java).single()
            assertEquals(CommState.ONLINE, door.commState)
            assertEquals(BatteryState.BATTERY_CRITICAL, door.batteryState)
            assertEquals(TamperState.TAMPER, door.tamperState)
            assertEquals(DoorLocalState.UNLOCKED, door.doorLocalState)
            val doorEvts = f.all(Evt::class.java).filter { it.dev?.unid == door.unid }.map { it.evtCode }
            // One evt for each of the four changed states.
            assertEquals(
                listOf(EvtCode.DOOR_ONLINE, EvtCode.BATTERY_FAIL, EvtCode.TAMPER, EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED),
                doorEvts,
            )

            // Polling the same statuses again must add no evt, so the count stays at four.
            f.driver.pollDevState(f.state)
            assertEquals(4, f.all(Evt::class.java).count { it.dev?.unid == door.unid })
        }
    }
}
