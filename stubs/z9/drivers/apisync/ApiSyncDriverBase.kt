// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.drivers.apisync

import java.time.ZoneId
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import org.slf4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType

private const val PASS_INTERVAL_MILLIS = 1_000L

/**
 * The daemon's base of API drivers. [run] starts one thread that, on each pass over the enabled
 * Controllers of [controllerDevMod], connects those that are not online, polls events and dev
 * state on their intervals, and writes changed [syncObjTypes] objects. An exception from a hook
 * reports the controller offline; it is connected again on a later pass.
 */
abstract class ApiSyncDriverBase<API, CONTEXT, D2A, SDI, PEI : ApiSyncPollEvtsIterator, EXT>(
    val devPlatform: DevPlatform,
    private val driverName: String,
    private val controllerDevMod: DevMod,
    private val syncObjTypes: Array<SyncObjType>,
    @Suppress("UNUSED_PARAMETER") selectiveDeleteSyncObjTypes: Set<SyncObjType>,
    @Suppress("UNUSED_PARAMETER") syncBatchSizes: Map<SyncObjType, Int>,
    private val doorDevPlatform: DevPlatform,
    private val defaultEvtPollInterval: Int,
    private val defaultDevStatePollInterval: Int,
    private val logger: Logger,
) {
    lateinit var daemonGlobals: Z9DaemonGlobals
    val dbFacade: DbFacade get() = daemonGlobals.dbFacade
    private val controllerStates = ConcurrentHashMap<Long, ControllerState>()

    /** One controller's connection, built from its row each time it is connected. */
    inner class ControllerState(controller: Controller) {
        val controllerUnid: Long? = controller.unid
        val logPrefix = "[${controller.name ?: controller.unid}] "
        val controllerAddress = controller.address
        val controllerPort = controller.port
        val controllerDisableEncryption = controller.disableEncryption
        val controllerUsername = controller.username
        val controllerPassword = controller.password
        val defaultTimeZone: ZoneId = controller.timeZone?.let(ZoneId::of) ?: ZoneId.systemDefault()
        val accountRef: Long? = controller.account
        var api: API? = null
        var ext: EXT? = null
        var domain2api: D2A? = null
        var pollEvtsIterator: PEI? = null
        internal var online = false
        internal var nextEvtPollMillis = 0L
        internal var nextDevStatePollMillis = 0L
    }

    open fun getNumExecutorThreads(): Int = 1

    open fun getEvtPollInterval(): Int = defaultEvtPollInterval

    open fun getDevStatePollInterval(): Int = defaultDevStatePollInterval

    abstract fun doConnect(controllerState: ControllerState)

    abstract fun reportOnline(controllerState: ControllerState)

    abstract fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?)

    abstract fun doMaintainConnect(controllerState: ControllerState)

    abstract fun doConnectSync(controllerState: ControllerState)

    abstract fun periodicSync(controllerState: ControllerState)

    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)

    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)

    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)

    abstract fun pollDevState(controllerState: ControllerState)

    abstract fun pollEvts(controllerState: ControllerState)

    abstract fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?,
    )

    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        Thread(threadGroup, {
            try {
                while (true) {
                    runPass()
                    Thread.sleep(PASS_INTERVAL_MILLIS)
                }
            } catch (_: InterruptedException) {
                logger.info("$driverName stopped")
            }
        }, driverName).start()
    }

    /** One pass over the driver's controllers. */
    fun runPass() {
        for (controller in loadControllers()) {
            val state = controllerStates[controller.unid]?.takeIf { it.online }
                ?: ControllerState(controller).also { controllerStates[controller.unid] = it }
            try {
                if (!state.online) {
                    doConnect(state)
                    reportOnline(state)
                    doConnectSync(state)
                    state.online = true
                }
                doMaintainConnect(state)
                val now = System.currentTimeMillis()
                if (now >= state.nextEvtPollMillis) {
                    do pollEvts(state) while (state.pollEvtsIterator?.hasMore == true)
                    state.nextEvtPollMillis = now + getEvtPollInterval()
                }
                if (now >= state.nextDevStatePollMillis) {
                    pollDevState(state)
                    periodicSync(state)
                    state.nextDevStatePollMillis = now + getDevStatePollInterval()
                }
                syncPass(state)
            } catch (e: Exception) {
                logger.warn("${state.logPrefix}$driverName: controller offline: $e")
                logger.debug("${state.logPrefix}$driverName: controller offline", e)
                state.online = false
                reportOffline(state, (e as? CommOfflineReasonException)?.commOfflineReason)
                (state.api as? AutoCloseable)?.close()
                state.api = null
            }
        }
    }

    private fun loadControllers(): List<Controller> {
        val session = dbFacade.openSessionNoCache()
        try {
            return session.createQuery("from Controller c where c.enabled = true and c.devMod = :devMod", Controller::class.java)
                .setParameter("devMod", controllerDevMod)
                .list()
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Writes each object of the driver's [syncObjTypes] whose lastModified is newer than its
     * [SyncStateElement] (or that has none), and deletes on the remote side each object whose row
     * is gone.
     */
    fun syncPass(controllerState: ControllerState) {
        for (syncObjType in syncObjTypes) {
            val session = dbFacade.openSessionNoCache()
            try {
                DbFacade.beginTransactionIfNotActive(session)
                val records = session.createQuery(
                    "from SyncStateElement r where r.controllerUnid = :controllerUnid and r.syncObjType = :syncObjType",
                    SyncStateElement::class.java,
                )
                    .setParameter("controllerUnid", controllerState.controllerUnid)
                    .setParameter("syncObjType", syncObjType)
                    .list().associateBy { it.objUnid }
                @Suppress("UNCHECKED_CAST")
                val rows = session.createQuery("select o.unid, o.lastModified from ${syncObjType.entityClass.simpleName} o")
                    .list() as List<Array<Any?>>
                val objects = rows.map { it[0] as Long to (it[1] as Date?)?.time }
                for ((unid, lastModified) in objects) {
                    val record = records[unid]
                    if (record != null && (lastModified == null || lastModified <= (record.lastModifiedMillis ?: Long.MIN_VALUE))) continue
                    val taskElement = ApiSyncTaskElement(syncObjType, unid, session.get(syncObjType.entityClass, unid))
                    val spec = record ?: SyncStateElement(controllerState.controllerUnid, syncObjType, unid)
                    taskElement.syncUpdateSpec = spec
                    domain2ApiUpdate(controllerState, taskElement, session)
                    executeSyncTaskElement(controllerState, taskElement)
                    spec.lastModifiedMillis = lastModified
                    session.saveOrUpdate(spec)
                }
                val liveUnids = objects.map { it.first }.toSet()
                for (record in records.values.filter { it.objUnid !in liveUnids }) {
                    val taskElement = ApiSyncTaskElement(syncObjType, record.objUnid, null)
                    taskElement.syncStateElement = record
                    domain2ApiDelete(controllerState, taskElement, session)
                    executeSyncTaskElement(controllerState, taskElement)
                    session.delete(record)
                }
                DbFacade.flushAndCommit(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    /** @throws IllegalStateException when the controller is not online. */
    fun getOnlineControllerStateByUnid(controllerUnid: Long): ControllerState =
        controllerStates[controllerUnid]?.takeIf { it.online }
            ?: throw IllegalStateException("Controller unid=$controllerUnid is not online")

    fun doorServicedByThisDriver(door: Door): Boolean = door.devPlatform == doorDevPlatform

    fun doorMomentaryUnlock(door: Door) {
        val session = dbFacade.openSessionNoCache()
        try {
            doorMomentaryUnlock_singleDev(SessionHolder(session), door, null)
        } finally {
            dbFacade.closeSession(session)
        }
    }
}
