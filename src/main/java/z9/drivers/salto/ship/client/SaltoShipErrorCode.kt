package z9.drivers.salto.ship.client

/**
 * The ShIP error codes that the driver tells apart, each with its number in `<Exception><Code>`.
 */
enum class SaltoShipErrorCode(val code: Int) {
    ELEMENT_NOT_FOUND(1),
    USER_NOT_FOUND(2),

    /** Any other number. */
    OTHER(-1);

    companion object {
        /**
         * A null Code or any unlisted number, -1 included, gives OTHER.
         */
        fun fromCode(code: Int?): SaltoShipErrorCode = values().firstOrNull { it.code == code } ?: OTHER
    }
}
