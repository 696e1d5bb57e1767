/*
 * Builds one JSON body from every packet that getUnsentMeters returns and posts it to an address
 * read from preferences, falling back to a string resource. Each Completable does its work when
 * subscribed, so the DAO read and the network call run on the subscriber's thread. The reserve
 * variant adds the error's text to the body.
 */
package sending

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Completable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import metersdao.MeterDao
import org.json.JSONArray
import org.json.JSONObject
import ru.belbevio.homecounters.R

/**
 * Posts the unsent packets to the meters server as JSON. The addresses are settings: the
 * preferences' server_url and server_reserve_url, else the string resources of the same names.
 */
class SendRepository(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val dao: MeterDao
) {

    fun sendMeters(): Completable = Completable.fromAction {
        post(address(KEY_SERVER_URL, R.string.server_url), body(null))
    }

    /**
     * The reserve send carries the error that the regular sends ended with.
     */
    fun sendReserve(error: Throwable): Completable = Completable.fromAction {
        post(address(KEY_RESERVE_URL, R.string.server_reserve_url), body(error))
    }

    private fun address(key: String, default: Int): String =
        preferences.getString(key, null) ?: context.getString(default)

    private fun body(error: Throwable?): String {
        val meters = JSONArray()
        // Each packet sends seven fields. A null deviceValue makes JSONObject.put remove the key,
        // so that entry has no deviceValue.
        dao.getUnsentMeters().forEach {
            meters.put(
                JSONObject()
                    .put("id", it.id)
                    .put("deviceUId", it.deviceUId)
                    .put("timestamp", it.timestamp)
                    .put("packageData", it.packageData)
                    .put("isBackground", it.isBackground)
                    .put("deviceType", it.deviceType)
                    .put("deviceValue", it.deviceValue)
            )
        }
        val body = JSONObject().put("meters", meters)
        // toString gives the exception's class name followed by its message, if it has one.
        error?.let { body.put("error", it.toString()) }
        return body.toString()
    }

    private fun post(address: String, body: String) {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // A status outside 200..299, such as 404, throws IOException, which the Completable
            // reports as its error. Connecting and reading each wait at most 15 seconds.
            if (code !in 200..299) throw IOException("$address answered $code")
        } finally {
            // The connection is released even when writing or the status check throws.
            connection.disconnect()
        }
    }

    companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_RESERVE_URL = "server_reserve_url"
        private const val TIMEOUT_MILLIS = 15_000
    }
}
