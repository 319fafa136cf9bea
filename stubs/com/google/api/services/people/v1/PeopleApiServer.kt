/*
 * Stand-in for Google's People API server (people.googleapis.com, not reachable here): a small HTTP
 * server on loopback that serves the connections it is given, page by page, as the People API's JSON.
 * GET v1/people/me/connections reads pageSize (at most the server's own page size) and pageToken; the
 * response holds that page and, when more follow, nextPageToken; an account without connections gets
 * no "connections" field, as from the real API. A request without a bearer token is refused (401).
 * Point the People client at `rootUrl` (setting "people.api.root.url").
 */
package com.google.api.services.people.v1

import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.people.v1.model.ListConnectionsResponse
import com.google.api.services.people.v1.model.Person
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PeopleApiServer(private val connections: List<Person>, private val pageSize: Int = 100) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val rootUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/v1/people/me/connections") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            // Any token after "Bearer " is accepted; the real API checks the token and refuses an
            // invalid one.
            val authorized = exchange.requestHeaders.getFirst("Authorization").orEmpty().startsWith("Bearer ")
            val start = query["pageToken"]?.toIntOrNull() ?: 0
            val end = minOf(connections.size, start + minOf(query["pageSize"]?.toIntOrNull() ?: pageSize, pageSize))
            val body = if (authorized) JacksonFactory.getDefaultInstance().toByteArray(ListConnectionsResponse()
                    .setConnections(connections.subList(start, end).ifEmpty { null })
                    .setNextPageToken(if (end < connections.size) end.toString() else null)
                    .setTotalPeople(connections.size)) else "{\"error\":{\"code\":401}}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(if (authorized) 200 else 401, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
