// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.dev

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Inheritance
import javax.persistence.InheritanceType
import javax.persistence.ManyToOne
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState

/** A device; Controller, Door and DevGroup share its table (column DTYPE names the kind). */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
class Dev {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var unid: Long = 0
    var name: String? = null
    var externalId: String? = null
    @Enumerated(EnumType.STRING)
    var devPlatform: DevPlatform? = null
    @Enumerated(EnumType.STRING)
    lateinit var devMod: DevMod
    @Enumerated(EnumType.STRING)
    var devSubType: DevType? = null
    var enabled: Boolean = false
    @ManyToOne
    var physicalParent: Dev? = null
    var node: Long? = null
    var account: Long? = null

    // State aspects, changed through the DevStateDeltas.
    @Enumerated(EnumType.STRING)
    var commState: CommState? = null
    @Enumerated(EnumType.STRING)
    var commEncryptionState: CommEncryptionState? = null
    @Enumerated(EnumType.STRING)
    var commOfflineReason: CommOfflineReason? = null
    @Enumerated(EnumType.STRING)
    var batteryState: BatteryState? = null
    @Enumerated(EnumType.STRING)
    var tamperState: TamperState? = null
    @Enumerated(EnumType.STRING)
    var doorLocalState: DoorLocalState? = null
}
