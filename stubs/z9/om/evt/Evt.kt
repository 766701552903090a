// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.evt

import java.util.Date
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.ForeignKey
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Controller

enum class EvtCode {
    CONTROLLER_ONLINE,
    CONTROLLER_OFFLINE,
    DOOR_ONLINE,
    DOOR_OFFLINE,
    BATTERY_OK,
    BATTERY_LOW,
    BATTERY_FAIL,
    TAMPER_NORMAL,
    TAMPER,
    DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED,
    DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED,
}

enum class EvtCodeAndSubCode {
    ACCESS_GRANTED,
    ACCESS_DENIED,
    DURESS,
    DOOR_OFFLINE,
    DOOR_ONLINE,
    DOOR_LOCKED,
    DOOR_UNLOCKED,
    DOOR_FORCED,
    TAMPER,
    DOOR_HELD,
    TAMPER_NORMAL,
    BATTERY_LOW,
}

/** An event; [controller] is set for the events that a controller reports from its own trail. */
@Entity
class Evt {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    @Enumerated(EnumType.STRING)
    var evtCode: EvtCode? = null
    @Enumerated(EnumType.STRING)
    var evtCodeAndSubCode: EvtCodeAndSubCode? = null
    var externalId: String? = null
    @ManyToOne
    @JoinColumn(name = "dev_unid", foreignKey = ForeignKey(foreignKeyDefinition = "foreign key (dev_unid) references Dev on delete set null"))
    var dev: Dev? = null
    @ManyToOne
    var controller: Controller? = null
    @ManyToOne
    @JoinColumn(
        name = "cred_holder_unid",
        foreignKey = ForeignKey(foreignKeyDefinition = "foreign key (cred_holder_unid) references CredHolder on delete set null"),
    )
    var credHolder: CredHolder? = null
    var evtAccountRef: Long? = null
    var evtTime: Date? = null
    var text: String? = null
}
