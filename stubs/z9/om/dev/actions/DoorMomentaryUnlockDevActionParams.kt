// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.om.dev.actions

class DoorMomentaryUnlockDevActionParams
