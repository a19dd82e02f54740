// Stand-in for the routes server (NetworkClient's and RouteDownloadManager's host, which can't be
// reached here): a small working HTTP server on 127.0.0.1, on the JDK's HTTP server, that answers
// every call of CycleAdvisorService and RouteDownloadManager from its own data. The app reaches it
// through the system property cycleadvisor.server.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class RoutesServer {
    class User(val id: Int, val email: String, val password: String)

    class Track(
        val id: Long, val ownerId: Int, val name: String, val description: String,
        val official: Boolean, val lengthInMeters: Double, val duration: Double, val difficulty: Int,
        val bestTimeOfYear: List<Int>, val favoredBy: MutableSet<Int>,
        val points: List<Pair<Double, Double>>, val color: Int, var updatedAt: LocalDateTime
    )

    class TourismObject(
        val id: Long, val name: String, val description: String, val categories: List<String>,
        val latitude: Double, val longitude: Double
    )

    val users = mutableListOf<User>()
    val tracks = mutableListOf<Track>()
    val tourismObjects = mutableListOf<TourismObject>()
    /** The codes each OAuth provider (facebook, google, vk) would hand out, with their user ids. */
    val oauthCodes = mutableMapOf<String, MutableMap<String, Int>>()

    private val tokens = ConcurrentHashMap<String, Int>()
    private val tracksChangedAt = ConcurrentHashMap<Int, LocalDateTime>()
    private lateinit var server: HttpServer

    /** Starts on a free port of 127.0.0.1 and returns the server's address. */
    fun start(): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    /** Deletes a track; its owner's and favouring users' tracks timestamp moves to now. */
    fun deleteTrack(id: Long) {
        val track = tracks.first { it.id == id }
        tracks.remove(track)
        (track.favoredBy + track.ownerId).forEach { tracksChangedAt[it] = now() }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = form(exchange.requestURI.rawQuery ?: "")
        val user = tokens[exchange.requestHeaders.getFirst("Authorization") ?: ""]
        val method = exchange.requestMethod
        when {
            method == "POST" && path == listOf("api", "auth", "login") -> {
                // The credentials come in the form body, not the URL.
                val body = form(String(exchange.requestBody.readBytes()))
                val found = users.find { it.email == body["email"] && it.password == body["password"] }
                respondToken(exchange, found?.id)
            }
            method == "POST" && path.size == 3 && path[0] == "api" && path[1] == "oauth" ->
                respondToken(exchange, oauthCodes[path[2]]?.get(query["auth_code"]))
            user == null && path[0] == "api" && path.getOrNull(2) != "gpx" -> respond(exchange, 401, "{}")
            path == listOf("api", "account_info") ->
                respond(exchange, 200, JSONObject().put("user", JSONObject().put("id", user)).toString())
            path.size == 4 && path[1] == "users" && path[3] == "tracks_timestamp" -> {
                val id = path[2].toInt()
                val changes = tracks.filter { it.ownerId == id || id in it.favoredBy }.map { it.updatedAt } +
                    listOfNotNull(tracksChangedAt[id])
                val body = JSONObject()
                changes.maxOrNull()?.let { body.put("updatedAt", it.format(TIMESTAMP_FORMAT)) }
                respond(exchange, 200, body.toString())
            }
            path.size == 4 && path[1] == "users" && path[3] == "tracks" ->
                respondTracks(exchange, user!!, tracks.filter { it.ownerId == path[2].toInt() })
            path == listOf("api", "favorites", "tracks") ->
                respondTracks(exchange, user!!, tracks.filter { user in it.favoredBy })
            path.size == 4 && path[1] == "tracks" && path[2] == "gpx" -> {
                val track = tracks.find { it.id == path[3].toLong() }
                if (track == null) respond(exchange, 404, "") else {
                    // A GPX file is sent as it is written: chunked, with no length.
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.write(gpx(track).toByteArray())
                }
            }
            path == listOf("api", "tourism_objects") -> {
                val objects = tourismObjects.filter {
                    it.latitude in query.getValue("from_lat").toDouble()..query.getValue("till_lat").toDouble() &&
                        it.longitude in query.getValue("from_long").toDouble()..query.getValue("till_long").toDouble()
                }.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                        .put("categories", JSONArray(it.categories.map { name -> JSONObject().put("name", name) }))
                        .put("lat", it.latitude).put("long", it.longitude)
                }
                respond(exchange, 200, JSONObject().put("tourism_objects", JSONArray(objects)).toString())
            }
            path.size == 5 && path[0] == "rails" && path[2] == "blobs" -> {
                val track = tracks.find { "blob${it.id}" == path[3] }
                if (track == null) respond(exchange, 404, "") else respond(exchange, 200, image(track))
            }
            else -> respond(exchange, 404, "")
        }
    }

    private fun form(encoded: String) = encoded.split("&").filter { "=" in it }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun respondToken(exchange: HttpExchange, userId: Int?) {
        if (userId == null) return respond(exchange, 401, "{}")
        val token = UUID.randomUUID().toString()
        tokens[token] = userId
        respond(exchange, 200, JSONObject().put("auth_token", token).toString())
    }

    private fun respondTracks(exchange: HttpExchange, user: Int, found: List<Track>) {
        val json = found.map {
            JSONObject().put("id", it.id).put("name", it.name).put("description", it.description)
                .put("official", it.official).put("length_in_meters", it.lengthInMeters)
                .put("duration", it.duration).put("difficulty", it.difficulty)
                .put("best_time_of_year", it.bestTimeOfYear.joinToString(",", "[", "]"))
                .put("favorite", user in it.favoredBy).put("owned", it.ownerId == user)
                .put("images", JSONArray().put(JSONObject().put("originalUrl", "/rails/active_storage/blobs/blob${it.id}/route${it.id}.png")))
                .put("updatedAt", it.updatedAt.format(TIMESTAMP_FORMAT))
        }
        respond(exchange, 200, JSONObject().put("tracks", JSONArray(json)).toString())
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String) = respond(exchange, code, body.toByteArray())

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun gpx(track: Track) = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"stand-in\">")
        append("<trk><name>${track.name}</name><trkseg>")
        track.points.forEach { (lat, lon) -> append("<trkpt lat=\"$lat\" lon=\"$lon\"/>") }
        append("</trkseg></trk></gpx>\n")
    }

    private fun image(track: Track): ByteArray {
        val image = BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(track.color); fillRect(0, 0, 160, 100) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        val TIMESTAMP_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun now(): LocalDateTime = LocalDateTime.now(ZoneOffset.UTC).withNano(0)

        /** The sample data the start brings the server up with. */
        fun withSampleData() = RoutesServer().apply {
            users += User(1, "ann@example.com", "secret")
            users += User(2, "bob@example.com", "secret")
            val changed = LocalDateTime.of(2024, 5, 1, 10, 0)
            tracks += Track(101, 1, "Lake loop", "Along the lake shore.\nFlat gravel paths.", true,
                12345.6, 2.5, 0, listOf(5, 6, 7, 8), mutableSetOf(2),
                listOf(61.78 to 34.36, 61.80 to 34.40, 61.82 to 34.38), 0x1565C0, changed)
            tracks += Track(102, 1, "Forest ride", "Forest trails north of the town.", false,
                850.456, 30.0, 1, listOf(6, 7), mutableSetOf(1),
                listOf(61.85 to 34.30, 61.87 to 34.33), 0x2E7D32, changed)
            tracks += Track(103, 2, "Hill climb", "A steep climb with a view.", false,
                40000.0, 48.0, 2, emptyList(), mutableSetOf(1),
                listOf(62.00 to 34.00, 62.05 to 34.10), 0xC62828, changed)
            tourismObjects += TourismObject(501, "Old lighthouse", "<p>A lighthouse from <b>1890</b>.</p>",
                listOf("Monument", "History"), 61.79, 34.37)
            tourismObjects += TourismObject(502, "Lake cafe", "<p>Coffee by the water.</p>",
                listOf("Food"), 61.81, 34.39)
            tourismObjects += TourismObject(503, "Far museum", "<p>Far from every route.</p>",
                listOf("Museum"), 60.00, 30.00)
            oauthCodes["google"] = mutableMapOf("google-code-ann" to 1)
            oauthCodes["facebook"] = mutableMapOf("facebook-code-ann" to 1)
            oauthCodes["vk"] = mutableMapOf("vk-code-bob" to 2)
        }
    }
}
