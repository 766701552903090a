/*
 * Holds the endpoint URL, authentication choice and millisecond timeouts that the transport reads
 * when it builds its client and requests.
 */
package z9.drivers.salto.ship.transport

data class SaltoShipConfig(
    val url: String,
    val auth: SaltoShipAuth = SaltoShipAuth.None,
    val connectTimeoutMs: Long = DEFAULT_CONNECT_TIMEOUT_MS,
    val requestTimeoutMs: Long = DEFAULT_REQUEST_TIMEOUT_MS,
) {
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000L
        const val DEFAULT_REQUEST_TIMEOUT_MS = 30_000L
    }
}
