/*
 * Checks what syncPass pushes: a CredHolder becomes a user in its roles' groups, and a Role
 * becomes a group with its doors, zones and its Sched's TimezoneTableID slot. The account's HolCal
 * becomes yearly holidays, and deletes are pushed too. A delete answered with not-found still
 * clears the sync record, while other server errors propagate. Each test reads what the server
 * stored through its users, groups, timezoneTables and years maps.
 */
package z9.drivers.salto.spaces

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalTime
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.SyncStateElement
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.client.SaltoShipServerException
import z9.drivers.salto.ship.transport.SaltoShipConfig
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sched.SchedInterval
import z9.om.sync.SyncObjType
import z9.xml.CredHolderRef

class SyncTest {
    /**
     * The first pass imports D1 and Z1, so roles can link to their Door and DevGroup rows.
     */
    private fun fixture() = DriverFixture(shipData(door("D1"), zone("Z1", "Hall", "D1"))).also { it.driver.runPass() }

    /**
     * The role grants every imported door and zone.
     */
    private fun DriverFixture.role(name: String, sched: Sched? = null) = save(Role().apply {
        this.name = name
        lastModified = Date()
        this.sched = sched
        devs += all(Door::class.java) + all(DevGroup::class.java)
    })

    /**
     * One 08:00 to 18:00 interval on the given days, named as text such as MONDAY.
     */
    private fun DriverFixture.sched(days: String) =
        save(Sched().apply { lastModified = Date(); intervals += SchedInterval(days, LocalTime.of(8, 0), LocalTime.of(18, 0)) })

    @Test
    fun `a CredHolder is pushed as a user, and deleted, also when the server no longer has it`() = fixture().use { f ->
        val role = f.role("Staff")
        val credHolder = f.save(CredHolder().apply { firstName = "Ada"; lastModified = Date(); privs += role })

        f.driver.syncPass(f.state)
        // Users are keyed by ExtUserID z9-credholder-<unid>, and a role shows up as ExtGroupID
        // z9-role-<unid>.
        val user = f.server.users.getValue("z9-credholder-${credHolder.unid}")
        assertEquals("Ada", user.getElementsByTagName("FirstName").item(0).textContent)
        assertEquals("z9-role-${role.unid}", user.getElementsByTagName("ExtGroupID").item(0).textContent)

        // Deleting the row makes the next pass delete the user on the server.
        f.inSession { it.delete(it.get(CredHolder::class.java, credHolder.unid)) }
        f.driver.syncPass(f.state)
        assertTrue(f.server.users.isEmpty())

        // USER_NOT_FOUND on delete counts as done: the sync record goes.
        val other = f.save(CredHolder().apply { lastModified = Date() })
        f.driver.syncPass(f.state)
        // Emptying the server's users makes the next delete come back as not found.
        f.server.users.clear()
        f.inSession { it.delete(it.get(CredHolder::class.java, other.unid)) }
        f.driver.syncPass(f.state)
        // No CRED_HOLDER sync record is left, so the not-found reply counted as done.
        assertEquals(0, f.all(SyncStateElement::class.java).count { it.syncObjType == SyncObjType.CRED_HOLDER })
    }

    @Test
    fun `a Role is pushed as a group with its doors and zones, and deleted, also when the server no longer has it`() = fixture().use { f ->
        val role = f.role("Staff", f.sched("MONDAY"))

        f.driver.syncPass(f.state)
        val group = f.server.groups.getValue("z9-role-${role.unid}")
        assertEquals("D1", group.getElementsByTagName("ExtDoorID").item(0).textContent)
        assertEquals("Z1", group.getElementsByTagName("ExtZoneID").item(0).textContent)
        // 501 is the slot the test expects for the role's Sched.
        assertEquals("501", group.getElementsByTagName("TimezoneTableID").item(0).textContent)

        // Cleared so that the group delete meets a not-found reply.
        f.server.groups.clear()
        f.inSession { it.delete(it.get(Role::class.java, role.unid)) }
        f.driver.syncPass(f.state)
        assertTrue(f.all(SyncStateElement::class.java).none { it.syncObjType == SyncObjType.PRIV })
    }

    @Test
    fun `a delete that fails with another server error propagates`(): Unit = fixture().use { f ->
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val body = "<RequestResponse><Exception><Code>99</Code><Message>busy</Message></Exception></RequestResponse>".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The state's client is swapped so it talks to that server.
            f.state.api = SaltoShipClient(SaltoShipTransport(SaltoShipConfig("http://127.0.0.1:${failing.address.port}")))
            // A user delete names the CredHolderRef's externalId, while a group delete takes the
            // id as a plain string.
            val userDelete = ApiSyncTaskElement(SyncObjType.CRED_HOLDER, 1, null).apply { apiDelete = CredHolderRef().apply { externalId = "u" } }
            val groupDelete = ApiSyncTaskElement(SyncObjType.PRIV, 1, null).apply { apiDelete = "g" }
            assertThrows<SaltoShipServerException> { f.driver.executeSyncTaskElement(f.state, userDelete) }
            assertThrows<SaltoShipServerException> { f.driver.executeSyncTaskElement(f.state, groupDelete) }
        } finally {
            failing.stop(0)
        }
    }

    @Test
    fun `a changed Sched is pushed again into its slot, and an exhausted slot range is refused`() = fixture().use { f ->
        val sched = f.sched("MONDAY")
        val role = f.role("Staff", sched)
        f.driver.syncPass(f.state)
        assertEquals(setOf("501"), f.server.timezoneTables.keys)

        // lastModified moves on by 1000 ms on both the Sched and its Role, and the interval's day
        // becomes FRIDAY.
        f.save(sched.apply { lastModified = Date(lastModified!!.time + 1000); intervals[0].days = "FRIDAY" })
        f.save(role.apply { lastModified = Date(lastModified!!.time + 1000) })
        f.driver.syncPass(f.state)
        // Still one key, because the changed Sched goes back into slot 501.
        assertEquals(setOf("501"), f.server.timezoneTables.keys)
        assertEquals("FRIDAY", f.server.timezoneTables.getValue("501").getElementsByTagName("DayOfWeek").item(0).textContent)

        // A slot count of 1 leaves no room for the second Sched that the Night role needs, so the
        // pass is expected to throw.
        f.driver.daemonGlobals.daemonConfig.saltoSpacesDriverConfig.timezoneTableIdCount = 1
        f.role("Night", f.sched("SUNDAY"))
        val refused = assertThrows<IllegalStateException> { f.driver.syncPass(f.state) }
        assertTrue(refused.message!!.contains("No free SALTO TimezoneTableID slot"))
    }

    @Test
    fun `the account's HolCal is pushed as the holidays of this year and the next`() =
        DriverFixture(shipData(door("D1"))).use { f ->
            val year = LocalDate.now().year
            // account 1 matches the controller's account.
            val holCal = f.save(HolCal().apply { account = 1; lastModified = Date() })
            // One holiday in each of this year, the next and the one after.
            listOf(LocalDate.of(year, 12, 25), LocalDate.of(year + 1, 1, 1), LocalDate.of(year + 2, 1, 1)).forEach {
                f.save(Hol().apply { this.holCal = holCal; date = it })
            }

            f.driver.runPass()

            // Years are keyed as calendarId/yearId with calendar 100, and only this year and the
            // next are pushed.
            assertEquals(setOf("100/$year", "100/${year + 1}"), f.server.years.keys)
            assertEquals("$year-12-25", f.server.years.getValue("100/$year").getElementsByTagName("Holiday").item(0).textContent)
            assertEquals(1, f.server.years.getValue("100/${year + 1}").getElementsByTagName("Holiday").length)
            // The holiday two years out is not pushed.
            assertNull(f.server.years["100/${year + 2}"])
        }
}
