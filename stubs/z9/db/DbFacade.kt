// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.db

import org.hibernate.CacheMode
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.AvailableSettings
import org.hibernate.cfg.Configuration
import org.slf4j.LoggerFactory
import z9.db.devstatedelta.DevStateDelta
import z9.drivers.apisync.SyncStateElement
import z9.om.cred.priv.Priv
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.Sched

private val logger = LoggerFactory.getLogger(DbFacade::class.java)

/** The daemon's database: Hibernate over the H2 database at [url], its schema kept up to date. */
class DbFacade(url: String) {
    private val sessionFactory: SessionFactory = Configuration()
        .setProperty(AvailableSettings.URL, url)
        .setProperty(AvailableSettings.USER, "sa")
        .setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
        .setProperty(AvailableSettings.HBM2DDL_AUTO, "update")
        .apply {
            listOf(
                Dev::class, Controller::class, Door::class, DevGroup::class, CredHolder::class, Priv::class,
                Role::class, Sched::class, HolCal::class, Hol::class, Evt::class, SyncStateElement::class,
            ).forEach { addAnnotatedClass(it.java) }
        }
        .buildSessionFactory()

    fun openSessionNoCache(): Session = sessionFactory.openSession().apply { cacheMode = CacheMode.IGNORE }

    /** Rolls back what was not committed. */
    fun closeSession(session: Session) {
        if (transactionActive(session)) session.transaction.rollback()
        session.close()
    }

    fun saveEvt(logPrefix: String, session: Session, evtBuilder: EvtBuilder) {
        val evt = evtBuilder.evt
        session.save(evt)
        logger.info("${logPrefix}evt ${evt.evtCode ?: evt.evtCodeAndSubCode} dev=${evt.dev?.name} ${evt.text ?: ""}")
    }

    fun changeDevAspectState(logPrefix: String, devUnid: Long, vararg deltas: DevStateDelta<*>) {
        val session = openSessionNoCache()
        try {
            beginTransactionIfNotActive(session)
            deltas.forEach { changeDevAspectState(logPrefix, session, devUnid, it) }
            flushAndCommit(session)
        } finally {
            closeSession(session)
        }
    }

    /** Sets the aspect on the Dev and, when that changed it, saves the delta's event for the Dev. */
    fun changeDevAspectState(logPrefix: String, session: Session, devUnid: Long, delta: DevStateDelta<*>) {
        val dev = session.get(Dev::class.java, devUnid) ?: return
        if (!delta.applyTo(dev)) return
        delta.evtBuilder?.let {
            it.evt.dev = dev
            saveEvt(logPrefix, session, it)
        }
    }

    companion object {
        fun beginTransactionIfNotActive(session: Session) {
            if (!transactionActive(session)) session.beginTransaction()
        }

        fun flushAndCommit(session: Session) {
            session.flush()
            session.transaction.commit()
        }

        fun transactionActive(session: Session): Boolean = session.transaction.isActive

        fun findDevByExternalId(session: Session, externalId: String, devPlatform: DevPlatform, devType: DevType): Dev? =
            session.createQuery(
                "from Dev d where d.externalId = :externalId and d.devPlatform = :devPlatform and d.devSubType = :devType",
                Dev::class.java,
            )
                .setParameter("externalId", externalId)
                .setParameter("devPlatform", devPlatform)
                .setParameter("devType", devType)
                .list().firstOrNull()

        fun getSingletonHolCal(session: Session, controller: Controller): HolCal? = holCalOfAccount(session, controller.account)

        fun getSingletonHolCal(session: Session, credHolder: CredHolder): HolCal? = holCalOfAccount(session, credHolder.account)

        private fun holCalOfAccount(session: Session, account: Long?): HolCal? {
            val query = if (account == null) {
                session.createQuery("from HolCal h where h.account is null", HolCal::class.java)
            } else {
                session.createQuery("from HolCal h where h.account = :account", HolCal::class.java).setParameter("account", account)
            }
            return query.list().firstOrNull()
        }

        /** The stored Evt with the same externalId from the same controller. */
        fun findDuplicateEvt(session: Session, evt: Evt): Evt? {
            val externalId = evt.externalId ?: return null
            return session.createQuery("from Evt e where e.externalId = :externalId and e.controller = :controller", Evt::class.java)
                .setParameter("externalId", externalId)
                .setParameter("controller", evt.controller)
                .list().firstOrNull()
        }

        /** The controller's last stored Evt, of [evtCode] when that is given. */
        fun findMostRecentEvtByController(session: Session, controllerUnid: Long, evtCode: EvtCode?): Evt? {
            val codeClause = if (evtCode == null) "" else " and e.evtCode = :evtCode"
            val query = session.createQuery("from Evt e where e.controller.unid = :controllerUnid$codeClause order by e.unid desc", Evt::class.java)
                .setParameter("controllerUnid", controllerUnid)
            if (evtCode != null) query.setParameter("evtCode", evtCode)
            return query.setMaxResults(1).list().firstOrNull()
        }
    }
}
