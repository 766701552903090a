/*
 * Credentials for the ShIP endpoint: Basic adds an Authorization header carrying Base64 of
 * username:password, encoded as UTF-8, while None adds nothing.
 */
package z9.drivers.salto.ship.transport

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import java.util.Base64

sealed class SaltoShipAuth {
    object None : SaltoShipAuth()

    data class Basic(val username: String, val password: String) : SaltoShipAuth()
}

/**
 * Basic sets the `Authorization` header; None sets nothing.
 */
fun applyAuth(headers: HeadersBuilder, auth: SaltoShipAuth) {
    if (auth is SaltoShipAuth.Basic) {
        val credentials = Base64.getEncoder().encodeToString("${auth.username}:${auth.password}".toByteArray())
        headers.append(HttpHeaders.Authorization, "Basic $credentials")
    }
}
