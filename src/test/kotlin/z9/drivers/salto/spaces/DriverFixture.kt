/*
 * Joins a SaltoSpacesDriver to a fresh in-memory H2 database and to a local ShipServerStandIn HTTP
 * server that answers from an XML data file. It also saves one enabled controller pointing at that
 * server. Tests rewrite dataFile to change the answers and read rows back through inSession, all
 * and auditEvts, while the top-level helpers build that XML.
 */
package z9.drivers.salto.spaces

import java.io.File
import java.util.UUID
import org.hibernate.Session
import shipstandin.ShipServerStandIn
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.om.evt.Evt

/**
 * The driver as the host joins it: an in-memory database, the ShIP server stand-in on a free
 * loopback port serving [data], and one enabled controller row pointing at it.
 */
class DriverFixture(data: String) : AutoCloseable {
    /**
     * A file rather than a string, so tests can rewrite the server's data mid-test.
     */
    val dataFile: File = File.createTempFile("ship", ".xml").apply { writeText(data) }
    val server = ShipServerStandIn(dataFile)
    /**
     * Port 0 takes a free port, and the controller reads the real one from http.address.
     */
    private val http = server.start(0)
    /**
     * A random database name keeps fixtures apart, and DB_CLOSE_DELAY=-1 keeps the in-memory data
     * alive across sessions.
     */
    val db = DbFacade("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    val driver = SaltoSpacesDriver().also { it.daemonGlobals = Z9DaemonGlobals(db) }
    /**
     * Saved after db and driver exist, since property initializers run in declaration order.
     */
    val controller = save(Controller().apply {
        name = "C"
        devMod = DevMod.IO_CONTROLLER_SALTO_SPACES_INTEGRATION
        enabled = true
        address = "127.0.0.1"
        port = http.address.port
        disableEncryption = true
        account = 1
    })

    /** The state of the controller once a pass connected it. */
    val state get() = driver.getOnlineControllerStateByUnid(controller.unid)

    fun <T> inSession(block: (Session) -> T): T {
        val session = db.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            // Commits only when block returns; on an exception the session is still closed, but
            // without a commit.
            return block(session).also { DbFacade.flushAndCommit(session) }
        } finally {
            db.closeSession(session)
        }
    }

    fun <T : Any> save(entity: T): T = inSession { it.saveOrUpdate(entity); entity }

    fun <T> all(type: Class<T>): List<T> = inSession { it.createQuery("from ${type.simpleName}", type).list() }

    /**
     * Any evt with an externalId, which includes ones a test saves by hand.
     */
    fun auditEvts(): List<Evt> = all(Evt::class.java).filter { it.externalId != null }

    override fun close() {
        http.stop(0)
        dataFile.delete()
    }
}

/**
 * All four wrappers are always written, empty when they have no items, and values go in without
 * XML escaping.
 */
fun shipData(doors: String = "", zones: String = "", statuses: String = "", events: String = "") =
    "<ShipData><Doors>$doors</Doors><Zones>$zones</Zones><Statuses>$statuses</Statuses><Events>$events</Events></ShipData>"

/**
 * The Name element is left out when name is null.
 */
fun door(id: String, name: String? = null) =
    "<SaltoDBDoor><ExtDoorID>$id</ExtDoorID>${name?.let { "<Name>$it</Name>" }.orEmpty()}</SaltoDBDoor>"

fun zone(id: String, name: String, vararg doorIds: String) =
    "<SaltoDBZone><ExtZoneID>$id</ExtZoneID><Name>$name</Name><MembershipListDoorZone>" +
        doorIds.joinToString("") { "<SaltoDBMembershipDoorZone><ExtDoorID>$it</ExtDoorID></SaltoDBMembershipDoorZone>" } +
        "</MembershipListDoorZone></SaltoDBZone>"

fun event(id: Int, opCode: Int, doorId: String, userId: String? = null) =
    "<SaltoDBAuditTrailEvent><EventID>$id</EventID><DateTime>2026-12-01T08:00:00</DateTime><OperationID>$opCode</OperationID>" +
        "<ExtDoorID>$doorId</ExtDoorID>${userId?.let { "<ExtUserID>$it</ExtUserID>" }.orEmpty()}</SaltoDBAuditTrailEvent>"
