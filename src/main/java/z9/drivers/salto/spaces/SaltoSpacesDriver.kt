package z9.drivers.salto.spaces

import java.time.LocalDate
import java.util.ArrayList
import kotlinx.coroutines.runBlocking
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DoorLocalStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.client.SaltoShipErrorCode
import z9.drivers.salto.ship.client.SaltoShipServerException
import z9.drivers.salto.ship.om.SaltoDbDoorListReadIn
import z9.drivers.salto.ship.om.SaltoDbDoorStatusListIn
import z9.drivers.salto.ship.om.SaltoDbExternalID
import z9.drivers.salto.ship.om.SaltoDbGroup
import z9.drivers.salto.ship.om.SaltoDbOnlineDoorActionIn
import z9.drivers.salto.ship.om.SaltoDbStorageUploadYearHolidaysIn
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableWriteIn
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbZone
import z9.drivers.salto.ship.om.SaltoDbZoneListReadIn
import z9.drivers.salto.ship.om.SaltoOnlineActionCommand
import z9.drivers.salto.ship.transport.SaltoShipAuth
import z9.drivers.salto.ship.transport.SaltoShipConfig
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.CredHolderRef
import z9.xml.DevRef
import z9.xml.DoorRef

private val logger = UnobfuscatedLoggerFactory.getLogger(SaltoSpacesDriver::class.java)

/**
 * Doors are imported in pages of 1024, at most 100 pages, so an import covers at most 102400
 * doors.
 */
private const val DOOR_IMPORT_PAGE_SIZE = 1024
private const val DOOR_IMPORT_MAX_PAGES = 100
/**
 * Zones follow the same limit: 1024 per page times 100 pages, 102400 zones.
 */
private const val ZONE_IMPORT_PAGE_SIZE = 1024
private const val ZONE_IMPORT_MAX_PAGES = 100
private const val AUDIT_POLL_PAGE_SIZE = 1000

/**
 * SALTO Spaces / ShIP API driver.
 *
 * Connects to a SALTO Spaces server via the ShIP API
 * and bidirectionally synchronises Z9 objects with the SALTO database:
 *
 * **Inbound (SALTO -> Z9):**
 *  - Doors imported in doConnectSync() and periodicSync() (new doors created, stale doors deleted)
 *  - Zones imported as DevGroups in doConnectSync() and periodicSync()
 *  - Audit trail events polled in pollEvts()
 *  - Door comm/battery/tamper/door state polled in pollDevState()
 *
 * **Outbound (Z9 -> SALTO):**
 *  - Role -> SALTO Group
 *  - CredHolder -> SALTO User
 *  - Sched -> SALTO TimezoneTable, HolCal -> SALTO Calendar
 *  - DoorMomentaryUnlock action dispatched to SALTO
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class SaltoSpacesDriver(
) : ApiSyncDriverBase<
        SaltoShipClient,
        Unit,
        Domain2SaltoShip,
        UnusedApiSyncSelectiveDeleteIterator,
        SaltoShipPollEvtsIterator,
        SaltoShipControllerStateExtension
        >(
    DevPlatform.SALTO_SPACES,
    "SALTO Spaces Driver",
    DevMod.IO_CONTROLLER_SALTO_SPACES_INTEGRATION,
    arrayOf(
        SyncObjType.CRED_HOLDER,
        SyncObjType.PRIV,
        SyncObjType.HOLCAL,
        SyncObjType.HOL,
    ),
    emptySet(),
    mapOf(SyncObjType.CRED_HOLDER to 100),
    DevPlatform.SALTO_SPACES,
    5_000,
    60_000,
    logger,
) {

    override fun getNumExecutorThreads(): Int =
        daemonGlobals.daemonConfig.saltoSpacesDriverConfig.numExecutorThreads
            ?: 1

    override fun getEvtPollInterval(): Int =
        daemonGlobals.daemonConfig.saltoSpacesDriverConfig.evtPollIntervalMillis
            ?: 5_000

    override fun getDevStatePollInterval(): Int =
        daemonGlobals.daemonConfig.saltoSpacesDriverConfig.devStatePollIntervalMillis
            ?: 60_000

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)
    }

    // ============================================================
    // Lifecycle hooks
    // ============================================================

    /**
     * Open an HTTPS/HTTP connection to the SALTO Spaces server.
     */
    override fun doConnect(controllerState: ControllerState) {
        // Initialise the extension if not already done
        val ext = controllerState.ext ?: SaltoShipControllerStateExtension().also {
            controllerState.ext = it
        }
        // Cached slots may not match the server after a reconnect, so they are cleared and pushed
        // again.
        ext.resetSlotCaches()

        if (NullSafe.isNullOrBlank(controllerState.controllerAddress)) {
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Controller address is not set")
        }

        val scheme = if (controllerState.controllerDisableEncryption) "http" else "https"
        val portSuffix = when (controllerState.controllerPort) {
            // A port of 0 or null leaves the URL without a port, so the scheme's default port is
            // used.
            null, 0 -> ""
            else -> ":${controllerState.controllerPort}"
        }
        val baseUrl = "$scheme://${controllerState.controllerAddress}$portSuffix"

        val auth = buildAuth(controllerState)

        val config = SaltoShipConfig(
            url = baseUrl,
            auth = auth,
        )

        val transport = SaltoShipTransport(config)
        val client = SaltoShipClient(transport)

        // Validate the connection by calling GetInfo; close client on any failure.
        var handedOffToControllerState = false
        try {
            val info = runBlocking { client.getInfo() }
            ext.getInfoResponse = info

            logger.info(
                "${controllerState.logPrefix}Connected to SALTO Spaces:" +
                        " protocolId=${info.protocolId}" +
                        " protocolVersion=${info.protocolVersion}" +
                        " defaultLanguage=${info.defaultLanguage}" +
                        " dateTime=${info.dateTime}"
            )

            controllerState.api = client
            handedOffToControllerState = true
        } finally {
            if (!handedOffToControllerState) client.close()
        }

        // This runs only after getInfo succeeded, because an exception above skips it.
        controllerState.domain2api = Domain2SaltoShip(
            defaultTimeZone = controllerState.defaultTimeZone,
            logPrefix = controllerState.logPrefix,
        )
    }

    /**
     * Build the [SaltoShipAuth] from the controller state fields.
     *
     * Basic Auth is used when [ApiSyncDriverBase.ControllerState.controllerUsername] is non-blank and
     * [ApiSyncDriverBase.ControllerState.controllerPassword] is non-null; otherwise [SaltoShipAuth.None] is used.
     */
    private fun buildAuth(controllerState: ControllerState): SaltoShipAuth {
        val username = controllerState.controllerUsername
        val password = controllerState.controllerPassword
        // Both a non-blank username and a non-null password are needed. An empty password is
        // accepted as a valid password.
        return if (!NullSafe.isNullOrBlank(username) && password != null) {
            SaltoShipAuth.Basic(username = username!!, password = password)
        } else {
            SaltoShipAuth.None
        }
    }

    override fun reportOnline(controllerState: ControllerState) {
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid!!,
            CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
            CommEncryptionStateDelta(
                if (controllerState.controllerDisableEncryption) CommEncryptionState.UNENCRYPTED
                else CommEncryptionState.ENCRYPTED
            ),
        )
    }

    override fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?) {
        // Clear stale slot caches on connection loss.
        controllerState.ext?.resetSlotCaches()
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid!!,
            CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.CONTROLLER_OFFLINE)),
            CommOfflineReasonDelta(commOfflineReason),
        )
    }

    // ============================================================
    // Sync
    // ============================================================

    override fun doMaintainConnect(controllerState: ControllerState) {
        // no specific sync actions implemented
    }

    /**
     * Called after a successful connect. Imports Doors and Zones from the SALTO db
     * and pushes the singleton HolCal, if any.
     */
    override fun doConnectSync(controllerState: ControllerState) {
        importDoors(controllerState)
        // Import Z9 DevGroups from SALTO Zones on connect
        importZones(controllerState)
        // Push the singleton Calendar (if any) on connect so the slot cache is populated.
        pushSingletonCalendarIfAny(controllerState)
    }

    /**
     * Called periodically.
     * Re-imports Doors and Zones to keep them in sync with the SALTO db.
     */
    override fun periodicSync(controllerState: ControllerState) {
        importDoors(controllerState)
        // Detect SALTO Zones added/removed since last sync
        importZones(controllerState)
        // Re-push the singleton calendar if it changed or a year is missing.
        pushSingletonCalendarIfAny(controllerState)
    }

    /**
     * If the Controller's account has a singleton [HolCal], reconcile its SALTO-side state
     * (calendar slot allocation + per-year holidays) via [resolveOrPushCalendar].
     */
    private fun pushSingletonCalendarIfAny(controllerState: ControllerState) {
        // The client is checked before a session is opened, so a disconnected controller makes no
        // database round trip.
        if (controllerState.api == null) return
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            pushSingletonCalendarIfAny(controllerState, session)
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun pushSingletonCalendarIfAny(controllerState: ControllerState, session: Session) {
        if (controllerState.api == null) return
        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            ?: return
        val holCal = DbFacade.getSingletonHolCal(session, controller) ?: return
        resolveOrPushCalendar(holCal, controllerState)
    }

    /**
     * Paged full-list fetch of every SALTO Door, compared
     * against the local [Door] set. New entries become [Door] rows;
     * stale entries are deleted.
     *
     * Page termination is on the eof flag or a short page. The loop
     * is capped at 100 pages; when the cap is hit the deletion phase is skipped.
     */
    private fun importDoors(controllerState: ControllerState) {
        val client = controllerState.api ?: return
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // Insert Doors as children of the Controller. Look up the parent by unid;
            // import the new doors, then delete doors whose ExternalID
            // is no longer present in the SALTO db.
            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller == null) {
                logger.warn(
                    "${controllerState.logPrefix}importDoors: Controller unid=${controllerState.controllerUnid}" +
                            " not found; skipping"
                )
                return
            }

            // Full-list walk: accumulate every ExternalID returned by the SALTO db so
            // we can compute the deletion set after the import loop.
            val seenExtDoorIds = mutableSetOf<String>()
            var startingFromExtDoorId: String? = null
            var pageCount = 0
            var imported = 0
            var scanned = 0
            // Track whether we hit the page-count bound so the deletion phase can be skipped
            // (the seen set would be partial and valid doors would be deleted).
            var hitPageLimit = false
            while (true) {
                val page = runBlocking {
                    client.doorListRead(
                        SaltoDbDoorListReadIn(
                            unblockingWrites = true,
                            startingFromExtDoorId = startingFromExtDoorId,
                        )
                    )
                }
                // An empty page ends the walk, including one returned after a full previous page.
                if (page.doors.isEmpty()) break

                for (saltoDoor in page.doors) {
                    scanned += 1
                    seenExtDoorIds += saltoDoor.extDoorId
                    val existing = DbFacade.findDevByExternalId(
                        session, saltoDoor.extDoorId, DevPlatform.SALTO_SPACES, DevType.DOOR
                    )
                    // Existing doors are matched by ExternalID across the whole platform, not only
                    // under this controller. Renames on SALTO are therefore not copied over.
                    if (existing != null) {
                        // Existing doors are left unchanged
                        continue
                    }
                    // New door - import as a [Door] under the Controller.
                    val door = Door().apply {
                        // A door with no name takes its ExtDoorID as its name.
                        name = saltoDoor.name ?: saltoDoor.extDoorId
                        externalId = saltoDoor.extDoorId
                        devPlatform = DevPlatform.SALTO_SPACES
                        devMod = DevMod.DOOR_SALTO_SPACES
                        devSubType = devMod.devSubType
                        enabled = true
                        physicalParent = controller
                        node = controller.node
                        account = controller.account
                    }
                    session.save(door)
                    imported += 1
                    logger.info(
                        "${controllerState.logPrefix}imported SALTO door: ${DevRef(door)} extDoorId=${saltoDoor.extDoorId}"
                    )
                }

                pageCount += 1
                // A page shorter than 1024 rows is taken as the last page even without eof, so the
                // loop never asks for a page that would come back empty.
                if (page.eof == true || page.doors.size < DOOR_IMPORT_PAGE_SIZE) {
                    break
                }
                // This check runs only after a full page, so 100 pages of 1024 doors (102400 rows)
                // is the most one pass will see. Past that point seenExtDoorIds is incomplete, and
                // deleting against it would remove doors that still exist.
                if (pageCount >= DOOR_IMPORT_MAX_PAGES) {
                    logger.warn(
                        "${controllerState.logPrefix}importDoors: reached page limit $DOOR_IMPORT_MAX_PAGES;" +
                                " skipping deletion phase (scanned=$scanned imported=$imported)"
                    )
                    hitPageLimit = true
                    break
                }
                // Cursor for next page = last extDoorId from the page.
                startingFromExtDoorId = page.doors.last().extDoorId
            }

            // Delete Z9 doors whose ExternalID no longer exists in the SALTO db.
            // - Skip if we hit the page-count cap (seenExtDoorIds is partial; deleting could remove valid doors).
            // - Skip if scanned==0 (transient empty response would otherwise wipe every imported door).
            // - Only doors with an externalId on the SALTO Spaces platform are candidates.
            var deleted = 0
            // An empty first page leaves scanned at 0. In that case nothing is deleted; only a
            // warning is logged if imported doors exist locally.
            if (!hitPageLimit && scanned != 0) {
                deleted = deleteStaleSaltoDoors(session, seenExtDoorIds, controllerState)
            } else if (scanned == 0) {
                logDeletionSkippedOnEmptyResponse(session, DevType.DOOR, controllerState, "importDoors")
            }

            DbFacade.flushAndCommit(session)

            if (imported > 0 || deleted > 0) {
                logger.info(
                    "${controllerState.logPrefix}importDoors: scanned=$scanned imported=$imported deleted=$deleted"
                )
            } else if (logger.isDebugEnabled)
                logger.debug("${controllerState.logPrefix}importDoors: scanned=$scanned no changes")
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Hard-delete locally-imported SALTO Spaces [Door]s whose ExternalID is not in
     * [seenExtDoorIds]. Only called when the SALTO db query set was complete (no page-cap trip) and returned at least
     * one row (the empty-list guard).
     */
    private fun deleteStaleSaltoDoors(
        session: Session,
        seenExtDoorIds: Set<String>,
        controllerState: ControllerState,
    ): Int {
        var deleted = 0
        @Suppress("UNCHECKED_CAST")
        val existing = session.createQuery(
            "select d from Door d where d.externalId is not null and d.devPlatform = :plat",
        )
            .setParameter("plat", DevPlatform.SALTO_SPACES)
            .list() as List<Door>
        for (door in existing) {
            val extId = door.externalId ?: continue
            if (extId !in seenExtDoorIds) {
                logger.info(
                    "${controllerState.logPrefix}importDoors: deleting ${DevRef(door)} extDoorId=${extId}" +
                            " (door no longer present on SALTO server)"
                )
                session.delete(door)
                deleted += 1
            }
        }
        return deleted
    }

    /**
     * Log (warn) and skip a deletion phase whose remote query set came back empty. Prevents
     * a transient "SALTO returned 0 doors / 0 zones" from
     * wiping every imported [Door] or [DevGroup].
     */
    private fun logDeletionSkippedOnEmptyResponse(
        session: Session,
        devType: DevType,
        controllerState: ControllerState,
        prefix: String,
    ) {
        val entityName = when (devType) {
            DevType.DOOR -> "Door"
            DevType.DEV_GROUP -> "DevGroup"
            else -> devType.toString()
        }
        // The entity name goes straight into the HQL string, so only Door and DevGroup produce a
        // valid query.
        val countInDb = session.createQuery(
            "select count(d) from $entityName d" +
                    " where d.externalId is not null and d.devPlatform = :plat",
            Long::class.javaObjectType,
        )
            .setParameter("plat", DevPlatform.SALTO_SPACES)
            .uniqueResult() ?: 0L
        // The warning is only logged when there are local rows that the skipped deletion would
        // have removed.
        if (countInDb > 0L) {
            logger.warn(
                "${controllerState.logPrefix}$prefix:" +
                        " SALTO returned empty list but $countInDb imported ${entityName}(s) exist locally;" +
                        " skipping deletion to avoid wiping state on a transient API glitch"
            )
        }
    }

    /**
     * Import SALTO [SaltoDbZone]s as [DevGroup]s. Each Z9 DevGroup
     * mirrors one SALTO Zone (`ExternalID` = DevGroup externalId) with `devMod=DEV_GROUP_SALTO_SPACES`.
     *
     * For every SALTO Zone:
     * - new Zone -> create a DevGroup with the Zone Name + DevMod + node + account, with
     * members resolved from the Zone's `MembershipListDoorZone`.
     * - existing Zone -> reconcile the name and [DevGroup.members] with the Zone.
     * - stale Zone -> hard-delete the DevGroup.
     *
     * Mirrors the paging and safety-net style of [importDoors]. Doors that are referenced
     * by Zones but absent from the local Z9 door set are logged at DEBUG and skipped; they
     * will be picked up on a later sync once `importDoors()` has caught up.
     */
    private fun importZones(controllerState: ControllerState) {
        val client = controllerState.api ?: return
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller == null) {
                logger.warn(
                    "${controllerState.logPrefix}importZones: Controller unid=${controllerState.controllerUnid} not found; skipping"
                )
                return
            }

            val seenExtZoneIds = mutableSetOf<String>()
            var startingFromExtZoneId: String? = null
            var pageCount = 0
            var created = 0
            var updated = 0
            var scanned = 0
            while (true) {
                val page = runBlocking {
                    client.zoneListRead(
                        SaltoDbZoneListReadIn(
                            unblockingWrites = true,
                            startingFromExtZoneId = startingFromExtZoneId,
                        )
                    )
                }
                if (page.zones.isEmpty()) break

                for (saltoZone in page.zones) {
                    scanned += 1
                    seenExtZoneIds += saltoZone.extZoneId
                    val upsertResult = upsertZoneDevGroup(session, controller, controllerState, saltoZone)
                    // The first matching branch wins, so a zone that is both renamed and changed
                    // in membership adds 1 to updated, not 2.
                    when {
                        upsertResult.created -> created += 1
                        upsertResult.membershipChanged -> updated += 1
                        upsertResult.renamed -> updated += 1
                    }
                }

                pageCount += 1
                if (page.eof == true || page.zones.size < ZONE_IMPORT_PAGE_SIZE) {
                    break
                }
                // When the cap is hit, the created and updated zones are committed, but the method
                // returns before the deletion phase. A partial seenExtZoneIds set would otherwise
                // delete DevGroups whose zones still exist.
                if (pageCount >= ZONE_IMPORT_MAX_PAGES) {
                    logger.warn(
                        "${controllerState.logPrefix}importZones: reached page limit $ZONE_IMPORT_MAX_PAGES;" +
                                " skipping deletion phase (scanned=$scanned created=$created updated=$updated)"
                    )
                    DbFacade.flushAndCommit(session)
                    return
                }
                startingFromExtZoneId = page.zones.last().extZoneId
            }

            // Delete DevGroups whose SALTO Zone is gone. Skip
            // when scanned==0 (defensive against transient empty response).
            var deleted = 0
            if (scanned != 0) {
                deleted = deleteStaleSaltoZoneDevGroups(session, seenExtZoneIds, controllerState)
            } else {
                logDeletionSkippedOnEmptyResponse(session, DevType.DEV_GROUP, controllerState, "importZones")
            }

            DbFacade.flushAndCommit(session)

            if (created > 0 || updated > 0 || deleted > 0) {
                logger.info(
                    "${controllerState.logPrefix}importZones: scanned=$scanned created=$created updated=$updated deleted=$deleted"
                )
            } else if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}importZones: scanned=$scanned no changes")
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private data class ZoneUpsertResult(val created: Boolean, val renamed: Boolean, val membershipChanged: Boolean)

    /**
     * Insert or update the DevGroup that mirrors [saltoZone]. Returns a marker describing
     * what changed so the caller can roll up counts.
     */
    private fun upsertZoneDevGroup(
        session: Session,
        controller: Controller,
        controllerState: ControllerState,
        saltoZone: SaltoDbZone,
    ): ZoneUpsertResult {
        val existing = findSaltoZoneDevGroup(session, saltoZone.extZoneId)
        /**
         * A zone with no name takes its ExtZoneID, the same rule importDoors uses.
         */
        val targetName = saltoZone.name ?: saltoZone.extZoneId

        // Resolve every Z9 Door that is a member of this Zone. Doors that don't yet exist
        // locally are skipped; they will appear on a later sync once importDoors() has
        // ingested them.
        val targetMemberDoors = resolveZoneMemberDoors(session, saltoZone, controllerState)

        if (existing == null) {
            val devGroup = DevGroup().apply {
                name = targetName
                externalId = saltoZone.extZoneId
                devMod = DevMod.DEV_GROUP_SALTO_SPACES
                devSubType = devMod.devSubType
                enabled = true
                node = controller.node
                account = controller.account
                members.addAll(targetMemberDoors)
            }
            session.save(devGroup)
            logger.info(
                "${controllerState.logPrefix}importZones: imported SALTO zone extZoneId=${saltoZone.extZoneId}" +
                        " as ${DevRef(devGroup)} with ${targetMemberDoors.size} member door(s)"
            )
            return ZoneUpsertResult(true, false, false)
        }

        // Update path: realign Name and members with the SALTO Zone.
        val renamed = existing.name != targetName
        if (renamed) existing.name = targetName

        // Mutate the existing members collection rather than assigning a new one.
        val currentMembers = existing.members
        /**
         * These membership checks use list contains, which is quadratic in the zone size.
         */
        val toRemove = currentMembers.filterNot { it in targetMemberDoors }
        val toAdd = targetMemberDoors.filterNot { it in currentMembers }
        val membershipChanged = toRemove.isNotEmpty() || toAdd.isNotEmpty()
        if (toRemove.isNotEmpty()) currentMembers.removeAll(toRemove.toSet())
        if (toAdd.isNotEmpty()) currentMembers.addAll(toAdd)

        if (renamed || membershipChanged) {
            logger.info(
                "${controllerState.logPrefix}importZones: updated ${DevRef(existing)} extZoneId=${saltoZone.extZoneId}" +
                        " renamed=$renamed added=${toAdd.size} removed=${toRemove.size}"
            )
        }
        return ZoneUpsertResult(false, renamed, membershipChanged)
    }

    /**
     * Walk [SaltoDbZone.membershipListDoorZone] and resolve every entry's
     * extDoorId to a Z9 [Dev] (Door) by external id. Entries
     * that don't match a known Z9 Door are logged at DEBUG and dropped - a later sync
     * (after `importDoors()` ingests the missing door) will pick them up.
     */
    private fun resolveZoneMemberDoors(
        session: Session,
        saltoZone: SaltoDbZone,
        controllerState: ControllerState,
    ): List<Dev> {
        val entries = saltoZone.membershipListDoorZone?.entries ?: emptyList()
        val out = ArrayList<Dev>(entries.size)
        for (entry in entries) {
            // Entries with no ExtDoorID are ignored.
            val extDoorId = entry.extDoorId ?: continue
            val door = DbFacade.findDevByExternalId(session, extDoorId, DevPlatform.SALTO_SPACES, DevType.DOOR)
            if (door == null) {
                logger.debug(
                    "${controllerState.logPrefix}importZones: zone ${saltoZone.extZoneId} references unknown Z9 Door" +
                            " extDoorId=$extDoorId; skipping until next sync"
                )
            } else {
                out += door
            }
        }
        return out
    }

    /**
     * Hard-delete SALTO Spaces [DevGroup] rows whose externalId is not present in
     * the live SALTO Zone set. Mirrors [deleteStaleSaltoDoors].
     */
    private fun deleteStaleSaltoZoneDevGroups(
        session: Session,
        seenExtZoneIds: Set<String>,
        controllerState: ControllerState,
    ): Int {
        var deleted = 0
        @Suppress("UNCHECKED_CAST")
        val existing = session.createQuery(
            "select dg from DevGroup dg where dg.externalId is not null and dg.devMod = :mod",
        )
            .setParameter("mod", DevMod.DEV_GROUP_SALTO_SPACES)
            .list() as List<DevGroup>
        for (devGroup in existing) {
            val extId = devGroup.externalId ?: continue
            if (extId !in seenExtZoneIds) {
                logger.info(
                    "${controllerState.logPrefix}importZones: deleting ${DevRef(devGroup)} extZoneId=${extId}" +
                            " (zone no longer present on SALTO server)"
                )
                session.delete(devGroup)
                deleted += 1
            }
        }
        return deleted
    }

    /** Load the [DevGroup] with the given [extZoneId], or `null` if not imported yet. */
    private fun findSaltoZoneDevGroup(session: Session, extZoneId: String): DevGroup? =
        session.createQuery(
            "select dg from DevGroup dg where dg.externalId = :extId and dg.devMod = :mod",
        )
            .setParameter("extId", extZoneId)
            .setParameter("mod", DevMod.DEV_GROUP_SALTO_SPACES)
            .list()
            .firstOrNull() as DevGroup?

    // ============================================================
    // Outbound domain -> API
    // ============================================================

    override fun domain2ApiUpdate(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        val domain2api = controllerState.domain2api ?: return
        // Every Sched that a user or group refers to is pushed, or has its slot resolved, while
        // the update is being built. A failed push therefore fails the build of the whole task
        // element.
        val schedTagFn: (Sched) -> Int = { sched ->
            resolveOrPushTimezoneTable(sched, controllerState)
        }
        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> {
                val credHolder = taskElement.obj as CredHolder
                // Use the cached SALTO CalendarID of the account's singleton HolCal,
                // if it has already been pushed.
                val holCal = DbFacade.getSingletonHolCal(session, credHolder)
                // The calendar ID is null until the HolCal has been pushed on this connection. The
                // user is then written without calendarId1 until a later update.
                val calendarId1 = if (holCal != null) {
                    controllerState.ext?.calendarCacheByHolCalUnid?.get(holCal.unid)?.slotId
                } else null
                domain2api.toSaltoDbUser(
                    credHolder,
                    calendarId1 = calendarId1,
                    schedTable = schedTagFn,
                )
            }
            SyncObjType.HOLCAL -> {
                // Re-resolve the calendar immediately when the calendar is edited.
                // resolveOrPushCalendar's LastModified compare drives the actual push decision.
                pushSingletonCalendarIfAny(controllerState, session)
                null
            }
            SyncObjType.HOL -> {
                // Bust the HolCal's cache entry on any Hol write so the next resolveOrPushCalendar()
                // re-pushes. The HolCal's LastModified may not have advanced for this Hol change.
                val holCalUnid = (taskElement.obj as? Hol)?.holCal?.unid
                controllerState.ext?.let { ext ->
                    if (holCalUnid != null && ext.calendarCacheByHolCalUnid.containsKey(holCalUnid)) {
                        val cur = ext.calendarCacheByHolCalUnid[holCalUnid]!!
                        // Setting lastModifiedMillis to Long.MIN_VALUE makes the cached entry
                        // older than any source timestamp, including the 0 used for a null
                        // lastModified. The next resolveOrPushCalendar then re-pushes both years
                        // into the same slot.
                        ext.calendarCacheByHolCalUnid[holCalUnid] = cur.copy(lastModifiedMillis = Long.MIN_VALUE)
                    }
                }
                // This push runs on the task's session, which the caller owns; the Hol is read
                // from within that transaction.
                pushSingletonCalendarIfAny(controllerState, session)
                null
            }
            SyncObjType.PRIV -> {
                val priv = taskElement.obj as? Priv
                if (priv != null && priv.privType == PrivType.ROLE) {
                    // A Priv may be a Hibernate proxy, so a plain Kotlin cast to Role could fail.
                    // proxySafeCast resolves the proxy before casting.
                    val role = ObjectModel.proxySafeCast(priv, Role::class.java)
                    if (role != null) domain2api.toSaltoDbGroup(role, schedTagFn) else null
                } else {
                    null
                }
            }
            else -> {
                logger.info("${controllerState.logPrefix}domain2ApiUpdate: ${taskElement.syncObjType}: no apiUpdate")
                null
            }
        }
    }

    /**
     * Map a Z9 [Sched] to a SALTO `TimezoneTableID`, pushing the SALTO `TimeZoneTable` once
     * per Sched and caching the allocated slot in the controller-state-extension cache.
     */
    private fun resolveOrPushTimezoneTable(sched: Sched, controllerState: ControllerState): Int {
        val ext = controllerState.ext
            ?: throw IllegalStateException("${controllerState.logPrefix}ControllerState extension is null")

        // Re-push the SALTO `TimeZoneTable` whenever the source Sched has been modified since the
        // last push. The slot (TimezoneTableID) stays stable across pushes - only the body is
        // re-uploaded.
        val sourceLastModified = sched.lastModified?.time ?: 0L
        val existing = ext.timezoneTableCacheBySchedUnid[sched.unid]
        // The cache hit uses >=, so a Sched whose lastModified is null (read as 0) is pushed once
        // and then never re-pushed.
        if (existing != null && existing.lastModifiedMillis >= sourceLastModified) return existing.slotId

        // An existing Sched keeps its TimezoneTableID, so SALTO users and groups that already
        // refer to that ID stay valid when the body is re-uploaded.
        val slotId = if (existing != null) existing.slotId else {
            // Allocate the first free slot from the configured pool [base, base+count).
            val cfg = daemonGlobals.daemonConfig.saltoSpacesDriverConfig
            val base = cfg.timezoneTableIdBase ?: 501
            val count = cfg.timezoneTableIdCount ?: 500
            // Used slots come only from this in-memory cache. resetSlotCaches on connect and on
            // offline empties it, so slots are reallocated from base after a reconnect. With the
            // defaults, the free pool is 501..1000.
            val usedSlots = ext.timezoneTableCacheBySchedUnid.values.map { it.slotId }.toSet()
            (base until base + count).firstOrNull { it !in usedSlots }
                ?: throw IllegalStateException(
                    "${controllerState.logPrefix}No free SALTO TimezoneTableID slot in range " +
                            "$base..${base + count - 1} (all $count slots in use)"
                )
        }

        val domain2api = checkNotNull(controllerState.domain2api) {
            "${controllerState.logPrefix}domain2api is null"
        }
        val client = checkNotNull(controllerState.api) {
            "${controllerState.logPrefix}SaltoShipClient is null"
        }

        val table = domain2api.toSaltoDbTimezoneTable(sched, slotId)
        runBlocking {
            client.timezoneTableWrite(SaltoDbTimezoneTableWriteIn(
                timeZoneTables = listOf(table),
                unblockingWrites = true,
            ))
        }

        // The cache is written only after timezoneTableWrite returns. If the write fails, the slot
        // stays unclaimed and the next call retries.
        ext.timezoneTableCacheBySchedUnid[sched.unid] = SlotCacheEntry(slotId, sourceLastModified)
        logger.info(
            "${controllerState.logPrefix}${if (existing == null) "pushed" else "re-pushed"}" +
                    " Sched unid=${sched.unid} name=${sched.name}" +
                    " as SALTO TimezoneTableID=$slotId"
        )
        return slotId
    }

    /**
     * Resolve the SALTO `CalendarID` that mirrors the given [HolCal], pushing the holidays
     * of the current and the next year when necessary.
     *
     * Cache-hit rule:
     * - The slot exists in the cache, AND
     * - The source [HolCal]'s `last_modified` is `<=` the cached [SlotCacheEntry.lastModifiedMillis], AND
     * - Both years have already been pushed.
     *
     * Cache-miss rule:
     * - First push for this HolCal -> allocate next free slot from the configured pool and push both years.
     * - Existing entry but HolCal changed -> reuse the slot, re-push both years.
     * - Existing entry, HolCal unchanged -> push only the missing years.
     */
    private fun resolveOrPushCalendar(
        holCal: HolCal,
        controllerState: ControllerState,
    ): Int {
        val ext = controllerState.ext
            ?: throw IllegalStateException("${controllerState.logPrefix}ControllerState extension is null")

        // Re-push the SALTO Calendar
        // whenever (a) the HolCal has been modified since the last push, OR (b) one of the
        // wanted years hasn't been pushed for this slot yet.

        val sourceLastModified = holCal.lastModified?.time ?: 0L
        val existing = ext.calendarCacheByHolCalUnid[holCal.unid]

        // Push both the current calendar year and the next calendar year.
        val currentYear = LocalDate.now().year
        val nextYear = currentYear + 1
        val yearIds = setOf(currentYear, nextYear)

        val cacheIsCurrent = existing != null && existing.lastModifiedMillis >= sourceLastModified
        val yearsEverPushed = existing?.yearsPushed ?: emptySet()
        // Years already pushed are subtracted from the wanted pair. Example:
        // yearsPushed={2024,2025} with current year 2025 leaves {2026} missing, so a year rollover
        // triggers a push even when the HolCal itself is unchanged.
        val yearsMissingFromAppliance = yearIds - yearsEverPushed
        val needsPush = !cacheIsCurrent || yearsMissingFromAppliance.isNotEmpty()
        if (!needsPush) return existing!!.slotId

        val slotId = existing?.slotId ?: run {
            // Allocate the first free slot from the configured pool [base, base+count).
            val cfg = daemonGlobals.daemonConfig.saltoSpacesDriverConfig
            // With the defaults, CalendarIDs come from 100..499, and they are taken in order of
            // first push after each cache reset.
            val base = cfg.calendarIdBase ?: 100
            val count = cfg.calendarIdCount ?: 400
            val usedSlots = ext.calendarCacheByHolCalUnid.values.map { it.slotId }.toSet()
            (base until base + count).firstOrNull { it !in usedSlots }
                ?: throw IllegalStateException(
                    "${controllerState.logPrefix}No free SALTO CalendarID slot in range " +
                            "$base..${base + count - 1} (all $count slots in use)"
                )
        }

        // Determine which years to push this call: only the missing years if the HolCal
        // is unchanged, otherwise every wanted year so edits propagate.
        val yearsThisCall = if (cacheIsCurrent) yearsMissingFromAppliance else yearIds

        val domain2api = checkNotNull(controllerState.domain2api) {
            "${controllerState.logPrefix}domain2api is null"
        }
        val client = checkNotNull(controllerState.api) {
            "${controllerState.logPrefix}SaltoShipClient is null"
        }
        runBlocking {
            for (yearId in yearsThisCall) {
                val year = domain2api.toSaltoDbYear(holCal, yearId, slotId)
                client.uploadYearHolidays(SaltoDbStorageUploadYearHolidaysIn(
                    year = year,
                    unblockingWrites = true,
                ))
            }
        }

        // When the HolCal is unchanged the pushed set grows by this call's years, so older years
        // stay recorded. When it changed, only the two wanted years count as pushed, because any
        // older year was rendered from stale holidays.
        val newYearsPushed: Set<Int> = if (cacheIsCurrent) {
            (existing?.yearsPushed ?: emptySet()) + yearsThisCall
        } else {
            yearIds
        }
        // The cache is updated only after every year uploaded. If an upload fails part way, this
        // call leaves the cache as it was and the next call pushes again.
        ext.calendarCacheByHolCalUnid[holCal.unid] = SlotCacheEntry(
            slotId = slotId,
            lastModifiedMillis = sourceLastModified,
            yearsPushed = newYearsPushed,
        )
        logger.info(
            "${controllerState.logPrefix}${if (existing == null) "pushed" else "re-pushed"}" +
                    " HolCal unid=${holCal.unid} name=${holCal.name}" +
                    " as SALTO CalendarID=$slotId years=${yearsThisCall.sorted()}"
        )
        return slotId
    }

    override fun domain2ApiDelete(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
        session: Session,
    ) {
        // Precompute apiDelete for DELETE rows so the executor doesn't need to
        // re-load the (deleted) domain row. Per-type:
        //   - CRED_HOLDER -> CredHolderRef(unid + externalId) for SALTO ExtUserID lookup.
        //   - PRIV -> taskElement.syncStateElement.remoteTag for SALTO ExtGroupID.
        val remoteTag = taskElement.syncStateElement?.remoteTag
        taskElement.apiDelete = when (taskElement.syncObjType) {
            // Without a remote tag, the user was never written to SALTO, so there is nothing to
            // delete there.
            SyncObjType.CRED_HOLDER -> if (remoteTag == null) null else CredHolderRef().apply {
                unid = taskElement.objUnid
                externalId = remoteTag
            }
            SyncObjType.PRIV -> remoteTag
            SyncObjType.HOLCAL -> {
                // Drop the cached slot of the deleted HolCal.
                controllerState.ext
                    ?.calendarCacheByHolCalUnid?.remove(taskElement.objUnid)
                null
            }
            SyncObjType.HOL -> {
                // Holiday deletion -> bust the cache so next push re-renders the years.
                controllerState.ext?.let { ext ->
                    ext.calendarCacheByHolCalUnid.entries.toList().forEach { (k, v) ->
                        ext.calendarCacheByHolCalUnid[k] = v.copy(lastModifiedMillis = Long.MIN_VALUE)
                    }
                }
                pushSingletonCalendarIfAny(controllerState, session)
                null
            }
            else -> null
        }
    }

    // ============================================================
    // Execute (write to SALTO)
    // ============================================================

    override fun executeSyncTaskElement(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement
    ) {
        when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> executeSyncTaskElementCredHolder(controllerState, taskElement)
            SyncObjType.PRIV -> executeSyncTaskElementPriv(controllerState, taskElement)
            else -> Unit
        }
    }

    /**
     * Writes Priv (Role) sync tasks to SALTO as groups. domain2ApiUpdate only
     * builds a [SaltoDbGroup] for Privs of [PrivType.ROLE].
     *
     * Delete tasks carry the SALTO `ExtGroupID`. If the SALTO server reports
     * ELEMENT_NOT_FOUND the delete is treated as a success.
     */
    private fun executeSyncTaskElementPriv(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
    ) {
        val client = controllerState.api ?: return

        val saltoGroup = taskElement.apiUpdate as? SaltoDbGroup
        val deleteExtGroupId = taskElement.apiDelete as? String

        when {
            saltoGroup != null -> {
                // Record the SALTO ExtGroupID as the remote tag.
                taskElement.syncUpdateSpec?.remoteTag = saltoGroup.extGroupId
                runBlocking {
                    client.upsertGroup(saltoGroup)
                }
                val doorCount = saltoGroup.accessPermissionListGroupDoor?.entries?.size ?: 0
                val zoneCount = saltoGroup.accessPermissionListGroupZone?.entries?.size ?: 0
                logger.info(
                    "${controllerState.logPrefix}executeSyncTaskElementPriv: insertOrUpdate" +
                            " extGroupId=${saltoGroup.extGroupId} doors=$doorCount zones=$zoneCount"
                )
            }

            deleteExtGroupId != null -> {
                try {
                    runBlocking {
                        client.deleteGroup(deleteExtGroupId)
                    }
                    logger.info(
                        "${controllerState.logPrefix}executeSyncTaskElementPriv: deleted" +
                                " extGroupId=$deleteExtGroupId"
                    )
                } catch (saltoShipServerException: SaltoShipServerException) {
                    // Deleting a group that is already gone counts as done, so retries and
                    // concurrent removals do not fail the task. Any other server error propagates.
                    if (saltoShipServerException.errorCode == SaltoShipErrorCode.ELEMENT_NOT_FOUND) {
                        logger.info(
                            "${controllerState.logPrefix}executeSyncTaskElementPriv: group" +
                                    " extGroupId=$deleteExtGroupId already absent at SALTO;" +
                                    " treating delete as success"
                        )
                    } else {
                        throw saltoShipServerException
                    }
                }
            }
        }
    }

    /**
     * Writes CredHolder sync tasks to SALTO. On
     * insert/update we use [SaltoShipClient.upsertUser]; on
     * delete we delete the user keyed by its SALTO ExtUserID.
     *
     * USER_NOT_FOUND on delete is logged at INFO and treated as
     * a successful delete.
     */
    private fun executeSyncTaskElementCredHolder(
        controllerState: ControllerState,
        taskElement: ApiSyncTaskElement,
    ) {
        val client = controllerState.api ?: return

        val saltoUser = taskElement.apiUpdate as? SaltoDbUser
        val deleteCredHolderRef = taskElement.apiDelete as? CredHolderRef

        if (saltoUser != null) {
            // Record the SALTO ExtUserID as the remote tag.
            taskElement.syncUpdateSpec?.remoteTag = saltoUser.extUserId

            val idRef = runBlocking {
                client.upsertUser(saltoUser)
            }
            logger.info(
                "${controllerState.logPrefix}executeSyncTaskElementCredHolder: insertOrUpdate" +
                        " extUserId=${idRef.extUserId} pictureFileResult=${idRef.pictureFileResult}"
            )
        } else if (deleteCredHolderRef != null) {
            // The SALTO ExtUserID lives on the `externalId` field of the [CredHolderRef].
            val extUserId = deleteCredHolderRef.externalId
            // An empty ExtUserID cannot name a SALTO user, so the delete is dropped and not
            // retried.
            if (extUserId.isNullOrBlank()) {
                logger.warn(
                    "${controllerState.logPrefix}executeSyncTaskElementCredHolder: delete requested" +
                            " but remoteTag is blank; skipping"
                )
                return
            }
            try {
                runBlocking {
                    client.deleteUser(extUserId)
                }
                logger.info(
                    "${controllerState.logPrefix}executeSyncTaskElementCredHolder: deleted extUserId=$extUserId"
                )
            } catch (saltoShipServerException: SaltoShipServerException) {
                // USER_NOT_FOUND counts as a completed delete. Any other server error propagates
                // so that the base code can handle the failure.
                if (saltoShipServerException.errorCode == SaltoShipErrorCode.USER_NOT_FOUND) {
                    logger.info(
                        "${controllerState.logPrefix}executeSyncTaskElementCredHolder: user extUserId=$extUserId" +
                                " already absent at SALTO; treating delete as success"
                    )
                } else {
                    throw saltoShipServerException
                }
            }
        }
    }

    // ============================================================
    // Poll device state
    // ============================================================

    /**
     * Poll door status from the SALTO Spaces server.
     */
    override fun pollDevState(controllerState: ControllerState) {
        val client = controllerState.api ?: return

        val response = runBlocking {
            client.doorStatusList(
                SaltoDbDoorStatusListIn(
                    unblockingWrites = true,
                )
            )
        }

        val statuses = response.statuses
        // An empty status list ends the call before any session is opened.
        if (statuses.isEmpty()) return

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            for (status in statuses) {
                // Statuses for doors that have not been imported yet are skipped, and importDoors
                // creates those doors later.
                val door = DbFacade.findDevByExternalId(
                    session, status.doorId, DevPlatform.SALTO_SPACES, DevType.DOOR
                ) ?: continue

                toCommStateDelta(status.commStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, door.unid!!, delta)
                }
                toBatteryStateDelta(status.batteryStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, door.unid!!, delta)
                }
                toTamperStateDelta(status.tamperStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, door.unid!!, delta)
                }
                toDoorLocalStateDelta(status.doorStatus)?.let { delta ->
                    dbFacade.changeDevAspectState(controllerState.logPrefix, session, door.unid!!, delta)
                }
            }

            // changeDevAspectState may commit or end the transaction, so the commit runs only if
            // one is still active.
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Map SALTO `CommStatus` to domain state delta.
     *
     * - status==1 -> ONLINE (DOOR_ONLINE)
     * - status==0 -> OFFLINE (DOOR_OFFLINE)
     */
    private fun toCommStateDelta(saltoCommStatus: Int?): CommStateDelta? = when (saltoCommStatus) {
        1 -> CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.DOOR_ONLINE))
        0 -> CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.DOOR_OFFLINE))
        else -> null
    }

    /**
     * Map SALTO `BatteryStatus` to domain state delta.
     *
     * - status==0 -> BATTERY_OK
     * - status==1 -> BATTERY_LOW
     * - status==2 -> BATTERY_CRITICAL->BATTERY_FAIL
     */
    private fun toBatteryStateDelta(saltoBatteryStatus: Int?): BatteryStateDelta? = when (saltoBatteryStatus) {
        0 -> BatteryStateDelta(BatteryState.BATTERY_OK, EvtBuilder(EvtCode.BATTERY_OK))
        1 -> BatteryStateDelta(BatteryState.BATTERY_LOW, EvtBuilder(EvtCode.BATTERY_LOW))
        2 -> BatteryStateDelta(BatteryState.BATTERY_CRITICAL, EvtBuilder(EvtCode.BATTERY_FAIL))
        else -> null
    }

    /**
     * Map SALTO `TamperStatus` to domain state delta.
     *
     * - status==0 -> TAMPER_NORMAL
     * - status==1 -> TAMPER
     *
     * Other values are not mapped; these cases return `null` and no delta is recorded.
     */
    private fun toTamperStateDelta(saltoTamperStatus: Int?): TamperStateDelta? = when (saltoTamperStatus) {
        0 -> TamperStateDelta(TamperState.NORMAL, EvtBuilder(EvtCode.TAMPER_NORMAL))
        1 -> TamperStateDelta(TamperState.TAMPER, EvtBuilder(EvtCode.TAMPER))
        else -> null
    }

    /**
     * Map SALTO `DoorStatus` to domain [DoorLocalState].
     *
     * - status==4 -> UNLOCKED
     * - status==5 -> LOCKED
     *
     * Other values are not mapped and return `null`.
     */
    private fun toDoorLocalStateDelta(saltoDoorStatus: Int?): DoorLocalStateDelta? = when (saltoDoorStatus) {
        4 -> DoorLocalStateDelta(DoorLocalState.UNLOCKED, EvtBuilder(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED))
        5 -> DoorLocalStateDelta(DoorLocalState.LOCKED, EvtBuilder(EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED))
        else -> null
    }

    // ============================================================
    // DoorMomentaryUnlock action (Z9 -> SALTO)
    // ============================================================

    /**
     * Dispatch `DoorMomentaryUnlock` to [SaltoShipClient.onlineDoorAction].
     *
     * The Z9 [Door] corresponds to a SALTO door, keyed by the Door's [Door.externalId].
     */
    override fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?,
    ) {
        // This is checked before the Controller lookup, so a door from another platform fails with
        // an argument error.
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: ${DoorRef(door)}")
        }

        val controller = door.physicalParent as? Controller
            ?: throw IllegalStateException("Door ${DoorRef(door)} has no Controller parent")

        // The Door's externalId (set by importDoors) is the SALTO ExtDoorID.
        val extDoorId = door.externalId
            ?: throw IllegalStateException(
                "Door ${DoorRef(door)} has no externalId to map to SALTO ExtDoorID"
            )

        // This looks up the online state, so an offline controller is rejected here before any
        // request is built.
        val controllerState = getOnlineControllerStateByUnid(controller.unid!!)
        val client = controllerState.api
            ?: throw IllegalStateException("${controllerState.logPrefix}SaltoShipClient not initialised")

        // Dispatch the online door open command.
        val response = runBlocking {
            client.onlineDoorAction(
                SaltoDbOnlineDoorActionIn(
                    doorId = SaltoDbExternalID(extDoorId, true),
                    command = SaltoOnlineActionCommand.OPEN,
                )
            )
        }

        // Failures in individual results are only logged and never thrown, so the caller does not
        // see a partial failure.
        for (result in response.results) {
            if (result.isSuccess) {
                logger.info(
                    "${controllerState.logPrefix}doorMomentaryUnlock_singleDev: opened SALTO door ${result.doorId}"
                )
            } else {
                logger.warn(
                    "${controllerState.logPrefix}doorMomentaryUnlock_singleDev: failed to open SALTO door" +
                            " ${result.doorId}: code=${result.errorCode} message=${result.errorMessage}"
                )
            }
        }
    }

    // ============================================================
    // Event polling (AuditTrail)
    // ============================================================

    /**
     * Poll AuditTrail events.
     *
     * Reads the most-recently-persisted Z9 Evt for the Controller to derive the next AuditTrail.EventID to ask SALTO for,
     * then walks pages of audit-trail events.
     *
     * Output externalId convention: "salto-audit:$eventId".
     */
    override fun pollEvts(controllerState: ControllerState) {
        val client = controllerState.api ?: return
        val domain2api = controllerState.domain2api ?: return

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            // Resume polling where the controller left off. pollEvtsIterator is cached across driver passes;
            // on first poll after JVM start (or after the previous pass failed) walk back from the most-recent persisted Evt's externalId
            // ("salto-audit:$eventId") to anchor the iterator at lastEventId+1.
            val iter = controllerState.pollEvtsIterator
                    ?: createPollEvtsIterator(session, controllerState).also {
                controllerState.pollEvtsIterator = it
            }

            val controller = session.get(Controller::class.java, controllerState.controllerUnid)
                ?: run {
                    // With no Controller row, hasMore=false stops further paging in this pass, and
                    // the session is closed without a commit.
                    iter.hasMore = false
                    return
                }

            val page = runBlocking {
                client.auditTrailPage(iter)
            }

            val events = page.events
            if (events.isEmpty()) {
                iter.hasMore = false
                return
            }

            // Track the highest eventId in this page so the iterator advances past it.
            var maxEventId = iter.nextEventId - 1

            // Import events from SALTO
            for (saltoEvent in events) {
                if (saltoEvent.eventId > maxEventId) {
                    maxEventId = saltoEvent.eventId
                }
                val evtBuilder = domain2api.toEvtBuilder(
                    saltoEvent,
                    session,
                    controller,
                    controllerState.accountRef,
                ) ?: continue
                if (evtBuilder.evt.evtAccountRef == null && controllerState.accountRef != null) {
                    evtBuilder.evtAccountRef(controllerState.accountRef)
                }
                // Skip events that were already persisted; they are still consumed from the audit trail.
                if (DbFacade.findDuplicateEvt(session, evtBuilder.evt) != null) continue
                dbFacade.saveEvt(controllerState.logPrefix, session, evtBuilder)
            }

            // Advance iter only after all events on the page are processed.
            // If saveEvt threw, control never reaches here and the cached iterator is dropped.
            iter.nextEventId = maxEventId + 1
            // A page holding fewer than 1000 events is treated as the end of the trail, so the
            // base loop stops asking until the next poll interval.
            iter.hasMore = events.size >= AUDIT_POLL_PAGE_SIZE

            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } catch (ex: RuntimeException) {
            // Drop the cached iterator on failure so the next pass re-discovers the resume point from DB
            controllerState.pollEvtsIterator = null
            throw ex
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun createPollEvtsIterator(
        session: Session,
        controllerState: ControllerState,
    ): SaltoShipPollEvtsIterator {
        val controllerUnid = controllerState.controllerUnid!!
        val mostRecent = DbFacade.findMostRecentEvtByController(session, controllerUnid, null)
        // A missing prefix or a non-numeric suffix gives null. That restarts the poll from eventId
        // 0, and findDuplicateEvt is what keeps already-saved events from being stored twice.
        val lastEventId: Int? = mostRecent?.externalId?.let { extId ->
            val parsed = extId.removePrefix("salto-audit:").toIntOrNull()
            if (parsed == null) {
                logger.warn(
                    "${controllerState.logPrefix}createPollEvtsIterator: could not parse SALTO eventId" +
                            " from externalId='$extId'; starting from eventId=0"
                )
            }
            parsed
        }

        // Example: a last persisted externalId of "salto-audit:41" resumes at eventId 42.
        val nextEventId = if (lastEventId != null) lastEventId + 1 else 0
        if (lastEventId != null) {
            logger.info(
                "${controllerState.logPrefix}createPollEvtsIterator: resuming SALTO audit-trail poll from" +
                        " eventId=$nextEventId (last persisted eventId=$lastEventId)"
            )
        } else {
            logger.info(
                "${controllerState.logPrefix}createPollEvtsIterator: no prior Evt found for this Controller;" +
                        " starting from eventId=0"
            )
        }
        return SaltoShipPollEvtsIterator().also { it.nextEventId = nextEventId }
    }
}
