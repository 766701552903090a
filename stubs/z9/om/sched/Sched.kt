// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.sched

import java.time.LocalDate
import java.time.LocalTime
import java.util.Date
import javax.persistence.CollectionTable
import javax.persistence.ElementCollection
import javax.persistence.Embeddable
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.OneToMany

@Entity
class Sched {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    var name: String? = null
    var lastModified: Date? = null
    @ElementCollection
    @CollectionTable(name = "sched_interval", joinColumns = [JoinColumn(name = "sched_unid")])
    var intervals: MutableList<SchedInterval> = mutableListOf()
}

/** A weekly interval: [days] are DayOfWeek names separated by commas, such as MONDAY,FRIDAY. */
@Embeddable
class SchedInterval(var days: String, var fromTime: LocalTime, var toTime: LocalTime)

/** A holiday calendar; an account has one. */
@Entity
class HolCal {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    var name: String? = null
    var account: Long? = null
    var lastModified: Date? = null
    @OneToMany(mappedBy = "holCal")
    var hols: MutableList<Hol> = mutableListOf()
}

@Entity
class Hol {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    @ManyToOne
    var holCal: HolCal? = null
    lateinit var date: LocalDate
    var lastModified: Date? = null
}
