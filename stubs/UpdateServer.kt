// Stand-in for the update server: the catalog at updates.example and the APKs at downloads.example, over HTTPS.
package ru.jalrabex.messages.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the files that build/update-server.sh made in target/update-server. Both host names
 * reach this machine through the run's hosts file and its key is trusted through the run's trust
 * store (pom.xml, surefire's argLine); the URLs carry no port, so it listens on 443.
 */
object UpdateServer {
    val files = File("target/update-server")
    private var server: HttpsServer? = null

    /** One of the key stores that build/update-server.sh writes (tls.p12, app.p12). */
    fun keyStore(name: String): KeyStore =
        KeyStore.getInstance("PKCS12").apply { files.resolve(name).inputStream().use { load(it, "changeit".toCharArray()) } }

    /**
     * What the catalog offers: "update" (the APK under downloads/ with its true size and SHA-256),
     * "wrong-sha256" (the same with a digest that does not match), "current" (version code 21).
     */
    var catalog = "update"

    fun start() {
        if (server != null) return
        val keys = keyStore("tls.p12")
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }.keyManagers
        server = HttpsServer.create(InetSocketAddress(443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host")
                val path = exchange.requestURI.path
                val file = files.resolve(path.removePrefix("/"))
                val body = when {
                    host == "updates.example" && path == "/api/v1/catalog" -> catalog().toByteArray()
                    host == "downloads.example" && path.startsWith("/downloads/") && file.isFile -> file.readBytes()
                    else -> null
                }
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { if (body != null) it.write(body) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // The release is the one APK under downloads/messages/<version code>/messages-<version name>.apk.
    private fun catalog(): String {
        val apk = files.resolve("downloads/messages").walk().single { it.isFile }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val release = JSONObject()
            .put("versionCode", if (catalog == "current") 21 else apk.parentFile!!.name.toLong())
            .put("versionName", apk.name.removePrefix("messages-").removeSuffix(".apk"))
            .put("sizeBytes", apk.length())
            .put("sha256", if (catalog == "wrong-sha256") sha256.reversed() else sha256)
            .put("downloadUrl", "https://downloads.example/" + apk.relativeTo(files).invariantSeparatorsPath)
        val app = JSONObject().put("packageName", "ru.jalrabex.messages").put("status", "available")
            .put("minSdk", 29).put("release", release)
        return JSONObject().put("applications", JSONArray().put(app)).toString()
    }
}
