// Stand-in for the host daemon's start: opens the database, loads the driver by class name as the
// daemon does, runs it, and takes `unlock <door name>` lines on standard input.
package z9.daemon

import z9.db.DbFacade
import z9.drivers.apisync.ApiSyncDriverBase
import z9.om.dev.types.Door

private const val DRIVER_CLASS = "z9.drivers.salto.spaces.SaltoSpacesDriver"

fun main(args: Array<String>) {
    val dbFacade = DbFacade(args.firstOrNull() ?: "jdbc:h2:./salto-daemon;AUTO_SERVER=TRUE")
    val driver = Class.forName(DRIVER_CLASS).getDeclaredConstructor().newInstance() as ApiSyncDriverBase<*, *, *, *, *, *>
    driver.run(Z9DaemonGlobals(dbFacade), ThreadGroup("drivers"))
    println("$DRIVER_CLASS running; type: unlock <door name>")
    while (true) {
        val line = readLine()?.trim() ?: break
        val doorName = line.removePrefix("unlock").trim()
        if (!line.startsWith("unlock ") || doorName.isEmpty()) {
            println("usage: unlock <door name>")
            continue
        }
        val session = dbFacade.openSessionNoCache()
        try {
            val door = session.createQuery("from Door d where d.name = :name", Door::class.java)
                .setParameter("name", doorName)
                .list().firstOrNull()
            if (door == null) println("no door named $doorName") else driver.doorMomentaryUnlock(door)
        } catch (e: Exception) {
            println("unlock $doorName failed: $e")
        } finally {
            dbFacade.closeSession(session)
        }
    }
}
