// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }

enum class CommEncryptionState { UNENCRYPTED, ENCRYPTED }

enum class CommOfflineReason { NETWORK }

enum class BatteryState { BATTERY_OK, BATTERY_LOW, BATTERY_CRITICAL }

enum class TamperState { NORMAL, TAMPER }

enum class DoorLocalState { UNLOCKED, LOCKED }
