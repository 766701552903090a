/*
 * Checks the first pass and later syncs of the controller and its doors and zones. A pass marks
 * the controller online and stores the server's GetInfo reply, while a missing address leaves it
 * offline. Server doors and zones become Door and DevGroup rows that follow later changes, and
 * each test reads them back from a DriverFixture built over shipData.
 */
package z9.drivers.salto.spaces

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode

class ConnectAndImportTest {
    @Test
    fun `a pass connects the controller and reports it online`() = DriverFixture(shipData()).use { f ->
        f.driver.runPass()

        val controller = f.all(Controller::class.java).single()
        assertEquals(CommState.ONLINE, controller.commState)
        assertEquals(CommEncryptionState.UNENCRYPTED, controller.commEncryptionState)
        // The GetInfo reply is kept in the state's extension, and protocolId is what the server
        // reports, SHIP.
        assertEquals("SHIP", (f.state.ext as SaltoShipControllerStateExtension).getInfoResponse?.protocolId)
        // With no doors or events, the only evt expected is CONTROLLER_ONLINE.
        assertEquals(listOf(EvtCode.CONTROLLER_ONLINE), f.all(Evt::class.java).map { it.evtCode })
    }

    @Test
    fun `a controller without an address is reported offline for NETWORK`() = DriverFixture(shipData()).use { f ->
        f.save(f.controller.apply { address = null })

        f.driver.runPass()

        val controller = f.all(Controller::class.java).single()
        assertEquals(CommState.OFFLINE, controller.commState)
        // The expected offline reason is NETWORK.
        assertEquals(CommOfflineReason.NETWORK, controller.commOfflineReason)
    }

    @Test
    fun `server doors become doors under the controller`() = DriverFixture(shipData(door("D1", "Front") + door("D2"))).use { f ->
        f.driver.runPass()

        val doors = f.all(Door::class.java).sortedBy { it.externalId }
        // D2 has no Name, so its name is expected to fall back to its external id.
        assertEquals(listOf("Front", "D2"), doors.map { it.name })
        // Each imported door is expected under the one controller.
        assertEquals(listOf(f.controller.unid, f.controller.unid), doors.map { it.physicalParent?.unid })
    }

    @Test
    fun `zones become dev groups, and a renamed or re-membered zone is updated`() =
        DriverFixture(shipData(door("D1") + door("D2"), zone("Z1", "Hall", "D1"))).use { f ->
            f.driver.runPass()
            assertEquals(listOf("Hall" to listOf("D1")), zones(f))

            // Rewriting the data file changes the next answer, so periodicSync is expected to
            // rename Z1 and move its member from D1 to D2.
            f.dataFile.writeText(shipData(door("D1") + door("D2"), zone("Z1", "Lobby", "D2")))
            f.driver.periodicSync(f.state)

            assertEquals(listOf("Lobby" to listOf("D2")), zones(f))
        }

    @Test
    fun `stale doors and zones are deleted, but not after an empty list`() =
        DriverFixture(shipData(door("D1") + door("D2"), zone("Z1", "A") + zone("Z2", "B", "D2"), statuses = online("D2"))).use { f ->
            f.driver.runPass()

            f.dataFile.writeText(shipData(door("D1"), zone("Z1", "A")))
            f.driver.periodicSync(f.state)
            // D2 and Z2 are gone once the server stops listing them.
            assertEquals(listOf("D1"), f.all(Door::class.java).map { it.externalId })
            assertEquals(listOf("Z1"), f.all(DevGroup::class.java).map { it.externalId })

            // An all-empty answer is expected to delete nothing, so D1 and Z1 survive it.
            f.dataFile.writeText(shipData())
            f.driver.periodicSync(f.state)
            assertEquals(listOf("D1"), f.all(Door::class.java).map { it.externalId })
            assertEquals(listOf("Z1"), f.all(DevGroup::class.java).map { it.externalId })
        }

    /**
     * A status that carries only CommStatus 1 for the door.
     */
    private fun online(doorId: String) = "<SaltoDBDoorStatus><DoorID>$doorId</DoorID><CommStatus>1</CommStatus></SaltoDBDoorStatus>"

    /**
     * Each group as its name paired with its members' external ids.
     */
    private fun zones(f: DriverFixture) = f.inSession { session ->
        session.createQuery("from DevGroup", DevGroup::class.java).list().map { group ->
            group.name to group.members.map { it.externalId }
        }
    }
}
