/*
 * Posts SHIP XML to the configured URL and returns the response text, throwing
 * SaltoShipTransportException with the status and body on any non-200 status. One client serves
 * every call until close releases it.
 */
package z9.drivers.salto.ship.transport

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType

class SaltoShipTransport(
    private val config: SaltoShipConfig,
    private val client: HttpClient =
        HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = config.requestTimeoutMs
                connectTimeoutMillis = config.connectTimeoutMs
            }
        },
) : AutoCloseable {
    suspend fun postShip(xmlBody: String): String {
        val response: HttpResponse =
            client.post(config.url) {
                contentType(ContentType.parse(SHIP_CONTENT_TYPE))
                headers {
                    applyAuth(this, config.auth)
                }
                setBody(xmlBody)
            }
        // The body is read before the status check so that a failure can carry it.
        val responseBody = response.bodyAsText()
        val code = response.status.value
        // Other 2xx codes, such as 204, also throw.
        if (code != HttpStatusCode.OK.value) {
            throw SaltoShipTransportException(code, responseBody)
        }
        return responseBody
    }

    // Closes the client even when the caller passed it in.
    override fun close() {
        client.close()
    }

    companion object {
        const val SHIP_CONTENT_TYPE = "application/vnd.saltosystems.ship.v1+xml"
        const val SALTO_SHIP_KEY_HEADER = "Salto-SHIP-Key"
    }
}
