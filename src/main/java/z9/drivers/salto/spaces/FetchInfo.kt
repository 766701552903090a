/*
 * Suspends on the ShIP client's GetInfo call and returns its response unchanged.
 */
package z9.drivers.salto.spaces

import z9.drivers.salto.ship.client.SaltoShipClient
import z9.drivers.salto.ship.om.GetInfoResponse

internal suspend fun fetchInfo(client: SaltoShipClient): GetInfoResponse {
    return client.getInfo()
}
