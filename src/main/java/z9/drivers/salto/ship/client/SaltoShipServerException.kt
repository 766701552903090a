package z9.drivers.salto.ship.client

/**
 * A ShIP reply that carries `<Exception>` in place of `<Params>`.
 */
class SaltoShipServerException(
    val errorCode: SaltoShipErrorCode,
    message: String,
) : RuntimeException(message)
