// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.daemon

import z9.db.DbFacade

class Z9DaemonGlobals(val dbFacade: DbFacade, val daemonConfig: DaemonConfig = DaemonConfig())

class DaemonConfig {
    val saltoSpacesDriverConfig = SaltoSpacesDriverConfig()
}

/** Each value left null keeps the driver's default. */
class SaltoSpacesDriverConfig {
    var numExecutorThreads: Int? = null
    var evtPollIntervalMillis: Int? = null
    var devStatePollIntervalMillis: Int? = null
    var timezoneTableIdBase: Int? = null
    var timezoneTableIdCount: Int? = null
    var calendarIdBase: Int? = null
    var calendarIdCount: Int? = null
}
