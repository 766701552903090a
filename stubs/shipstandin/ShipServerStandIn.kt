// Stand-in for the lock-management server's ShIP API, which commands door locks and is not rebuilt
// here. It answers the driver's requests from an XML data file (doors, zones, door statuses and
// audit-trail events, read anew for each request) and keeps what the driver writes in memory.
package shipstandin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.StringWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.system.exitProcess
import org.w3c.dom.Element
import z9.drivers.salto.ship.client.SaltoShipErrorCode
import z9.drivers.salto.ship.client.child
import z9.drivers.salto.ship.client.int
import z9.drivers.salto.ship.client.leaf
import z9.drivers.salto.ship.client.list
import z9.drivers.salto.ship.client.node
import z9.drivers.salto.ship.client.parseXml
import z9.drivers.salto.ship.client.text

private const val LIST_PAGE_SIZE = 1024
private const val AUDIT_TRAIL_PAGE_SIZE = 1000
private const val UNKNOWN_REQUEST = 3

fun main(args: Array<String>) {
    if (args.size != 2 && args.size != 4) {
        System.err.println("usage: <port> <data.xml> [<username> <password>]")
        exitProcess(2)
    }
    val server = ShipServerStandIn(File(args[1]), args.getOrNull(2), args.getOrNull(3)).start(args[0].toInt())
    println("ShIP server stand-in on http://127.0.0.1:${server.address.port}, data from ${args[1]}")
}

class ShipServerStandIn(private val dataFile: File, username: String? = null, password: String? = null) {
    private val expectedAuthorization =
        username?.let { "Basic " + Base64.getEncoder().encodeToString("$it:$password".toByteArray()) }

    // What the driver wrote, by id.
    val users = ConcurrentHashMap<String, Element>()
    val groups = ConcurrentHashMap<String, Element>()
    val timezoneTables = ConcurrentHashMap<String, Element>()
    /** By "CalendarID/YearID". */
    val years = ConcurrentHashMap<String, Element>()
    /** The ExtDoorIDs of the doors opened, in order. */
    val openedDoors = CopyOnWriteArrayList<String>()

    private class ShipFault(val code: Int, message: String) : Exception(message)

    /** Serves on the loopback address; port 0 takes a free port. */
    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }

    private fun handle(exchange: HttpExchange) = exchange.use {
        if (expectedAuthorization != null && exchange.requestHeaders.getFirst("Authorization") != expectedAuthorization) {
            println("refused: no valid Basic auth")
            respond(exchange, 401, "Unauthorized")
            return
        }
        val request = parseXml(exchange.requestBody.readBytes().decodeToString())
        val name = request.text("RequestName").orEmpty()
        val reply = try {
            node("Params", answer(name, request.child("Params") ?: request))
        } catch (fault: ShipFault) {
            println("$name: error ${fault.code} ${fault.message}")
            node("Exception", leaf("Code", fault.code), leaf("Message", fault.message))
        }
        respond(exchange, 200, node("RequestResponse", leaf("RequestName", name), reply))
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(name: String, params: Element): String = when (name) {
        "GetInfo" -> {
            println(name)
            leaf("ProtocolID", "SHIP") + leaf("ProtocolVersion", "1") + leaf("DefaultLanguage", "en") +
                leaf("DateTime", LocalDateTime.now().withNano(0))
        }
        "SaltoDBDoorList.Read" -> page(name, "Doors", "SaltoDBDoor", "ExtDoorID", params.text("StartingFromExtDoorID"))
        "SaltoDBZoneList.Read" -> page(name, "Zones", "SaltoDBZone", "ExtZoneID", params.text("StartingFromExtZoneID"))
        "SaltoDBDoorStatusList.Read" -> {
            val statuses = data().list("Statuses", "SaltoDBDoorStatus")
            println("$name ${statuses.map { it.text("DoorID") }}")
            node("Statuses", *statuses.map(::toXml).toTypedArray())
        }
        "SaltoDBAuditTrail.Read" -> {
            val from = params.int("StartingFromEventID") ?: 0
            val events = data().list("Events", "SaltoDBAuditTrailEvent")
                .filter { it.int("EventID")!! >= from }.take(AUDIT_TRAIL_PAGE_SIZE)
            println("$name from $from: ${events.map { it.text("EventID") }}")
            node("Events", *events.map(::toXml).toTypedArray())
        }
        "SaltoDBOnlineDoor.Action" -> {
            val doorId = params.child("DoorID")?.text("ID").orEmpty()
            val known = data().list("Doors", "SaltoDBDoor").any { it.text("ExtDoorID") == doorId }
            println("$name ${params.text("Command")} $doorId: ${if (known) "done" else "unknown door"}")
            if (known) openedDoors += doorId
            val error = if (known) "" else leaf("ErrorCode", SaltoShipErrorCode.ELEMENT_NOT_FOUND.code) + leaf("ErrorMessage", "unknown door")
            node("Results", node("SaltoDBOnlineDoorActionResult", leaf("DoorID", doorId), error))
        }
        "SaltoDBUser.InsertOrUpdate" -> leaf("ExtUserID", store(name, users, params.child("SaltoDBUser")!!, "ExtUserID"))
        "SaltoDBUser.Delete" -> remove(name, users, params.text("ExtUserID"), SaltoShipErrorCode.USER_NOT_FOUND)
        "SaltoDBGroup.InsertOrUpdate" -> {
            store(name, groups, params.child("SaltoDBGroup")!!, "ExtGroupID")
            ""
        }
        "SaltoDBGroup.Delete" -> remove(name, groups, params.text("ExtGroupID"), SaltoShipErrorCode.ELEMENT_NOT_FOUND)
        "SaltoDBTimezoneTable.Write" -> {
            params.list("TimeZoneTables", "SaltoDBTimezoneTable").forEach { store(name, timezoneTables, it, "TimezoneTableID") }
            ""
        }
        "SaltoDBStorage.UploadYearHolidays" -> {
            val year = params.child("Year")!!
            years["${year.text("CalendarID")}/${year.text("YearID")}"] = year
            println("$name CalendarID=${year.text("CalendarID")} YearID=${year.text("YearID")} ${year.list("Holidays", "Holiday").map { it.textContent }}")
            ""
        }
        else -> throw ShipFault(UNKNOWN_REQUEST, "unknown request $name")
    }

    private fun data(): Element = parseXml(dataFile.readText())

    /** The page of items after the one whose [idName] is [cursor], in the data file's order. */
    private fun page(name: String, listName: String, itemName: String, idName: String, cursor: String?): String {
        val items = data().list(listName, itemName)
        val start = if (cursor == null) 0 else items.indexOfFirst { it.text(idName) == cursor } + 1
        val page = items.drop(start).take(LIST_PAGE_SIZE)
        println("$name after ${cursor ?: "start"}: ${page.map { it.text(idName) }}")
        return node(listName, *page.map(::toXml).toTypedArray()) + leaf("EOF", start + page.size >= items.size)
    }

    private fun store(name: String, into: MutableMap<String, Element>, element: Element, idName: String): String {
        val id = element.text(idName)!!
        into[id] = element
        println("$name $id")
        return id
    }

    private fun remove(name: String, from: MutableMap<String, Element>, id: String?, notFound: SaltoShipErrorCode): String {
        from.remove(id) ?: throw ShipFault(notFound.code, "$id not found")
        println("$name $id")
        return ""
    }

    private fun toXml(element: Element): String = StringWriter().also {
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
            .transform(DOMSource(element), StreamResult(it))
    }.toString()
}
