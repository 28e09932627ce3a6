/*
 * Fetches an icon number from an HTTP service without blocking the main thread. fetchIcon starts a
 * worker thread that reads the whole response body through makeHttpRequest. It then posts to the
 * main looper, where parseJsonResult turns the body into an AppIconID. A network or JSON failure
 * reaches the callback as null.
 */
package com.solretix.androidapp

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

// The service's address can be set, as the tests and the start do with the "seticon.url" property, to
// reach it on this machine.
class FetchIconManager(
    private val apiUrl: String = System.getProperty("seticon.url") ?: "https://appicons.example/seticon.php"
) {

    /**
     * Returns at once; the callback runs later on the main thread, once per call.
     */
    fun fetchIcon(onIconFetched: (AppIconID?) -> Unit) {
        val thread = Thread {
            val jsonResult = makeHttpRequest(apiUrl)
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // If the request failed, the callback gets null.
                if (jsonResult != null) {
                    val appIconID = parseJsonResult(jsonResult)
                    onIconFetched.invoke(appIconID)
                } else {
                    onIconFetched.invoke(null)
                }
            }
        }
        thread.start()
    }

    private fun makeHttpRequest(urlString: String): String? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            // Lines are joined without their line breaks, which the JSON parse tolerates; an error
            // status makes inputStream throw, so the catch returns null.
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val result = StringBuilder()
            var line: String? = reader.readLine()
            while (line != null) {
                result.append(line)
                line = reader.readLine()
            }
            return result.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection?.disconnect()
        }
    }

    private fun parseJsonResult(jsonString: String): AppIconID? {
        return try {
            val jsonObject = JSONObject(jsonString)
            // getInt throws if "Icon_id" is missing or not numeric, which yields null.
            AppIconID(jsonObject.getInt("Icon_id"))
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
}
