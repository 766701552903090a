// Stand-in for the host daemon that loads this driver: only the members that the driver calls.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

class CommOfflineReasonException(val commOfflineReason: CommOfflineReason, message: String) : Exception(message)
