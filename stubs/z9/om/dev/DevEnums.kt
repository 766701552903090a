// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.dev

enum class DevPlatform { SALTO_SPACES }

enum class DevType { DOOR, DEV_GROUP }

enum class DevMod(val devSubType: DevType?) {
    IO_CONTROLLER_SALTO_SPACES_INTEGRATION(null),
    DOOR_SALTO_SPACES(DevType.DOOR),
    DEV_GROUP_SALTO_SPACES(DevType.DEV_GROUP),
}
