/*
 * Checks the door unlock command and the HTTP layer. A momentary unlock sends an online open for
 * the door's external id, and a status other than 200 throws SaltoShipTransportException. Matching
 * Basic credentials are let through.
 */
package z9.drivers.salto.spaces

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import shipstandin.ShipServerStandIn
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.transport.SaltoShipAuth
import z9.drivers.salto.ship.transport.SaltoShipConfig
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.drivers.salto.ship.transport.SaltoShipTransportException
import z9.om.dev.types.Door

class ShipTest {
    @Test
    fun `unlocking a door sends the online open command for it`() = DriverFixture(shipData(door("D1", "Front"))).use { f ->
        f.driver.runPass()

        f.driver.doorMomentaryUnlock(f.all(Door::class.java).single())

        // The server records the ids of the doors it was told to open.
        assertEquals(listOf("D1"), f.server.openedDoors)
    }

    @Test
    fun `postShip fails on any status but 200, and Basic auth passes`() {
        val dataFile = kotlin.io.path.createTempFile().toFile().apply { writeText(shipData()) }
        // This server requires the user admin with the password secret.
        val http = ShipServerStandIn(dataFile, "admin", "secret").start(0)
        val url = "http://127.0.0.1:${http.address.port}"
        try {
            // Without credentials the server answers 401, which postShip turns into
            // SaltoShipTransportException.
            val refused = assertThrows<SaltoShipTransportException> {
                runBlocking { SaltoShipTransport(SaltoShipConfig(url)).use { it.postShip("<RequestCall/>") } }
            }
            assertEquals(401, refused.statusCode)

            // The same URL with matching Basic credentials gets through.
            val client = SaltoShipClient(SaltoShipTransport(SaltoShipConfig(url, SaltoShipAuth.Basic("admin", "secret"))))
            assertEquals("SHIP", client.use { runBlocking { fetchInfo(it) }.protocolId })
        } finally {
            http.stop(0)
            dataFile.delete()
        }
    }
}
