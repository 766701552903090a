package z9.drivers.salto.ship.transport

/**
 * Thrown by [SaltoShipTransport.postShip] for any HTTP status but 200.
 */
class SaltoShipTransportException(
    val statusCode: Int,
    val responseBody: String,
) : RuntimeException("SALTO ShIP HTTP status $statusCode: $responseBody")
