package com.example.turbo

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The licence: what the player entered and the token the licence server returned, kept in the
 * app's SharedPreferences. A token is `payload.signature`, both Base64url: the payload is JSON with
 * the email, the code and its expiry (`expires`, ms since the epoch); the signature is
 * SHA256withECDSA over the payload, checked with BuildConfig.LICENSE_PUBLIC_KEY.
 */
class Licensing(context: Context) {
    /** The answer to an activation: whether it worked and what to tell the player. */
    class Result(val ok: Boolean, val message: String)

    private val prefs = context.getSharedPreferences("licence", Context.MODE_PRIVATE)

    /** The licence server; the system property turbo.license.server points it elsewhere. */
    private val server get() = System.getProperty("turbo.license.server") ?: BuildConfig.LICENSE_SERVER

    val email: String get() = prefs.getString("email", "")!!
    val code: String get() = prefs.getString("code", "")!!
    val purchaseUrl: String get() = "$server/comprar"

    /** True for a stored token that verifies, matches the stored entry and has not expired. */
    val licensed: Boolean get() = payload()?.let {
        it.optString("email") == email && it.optString("code") == code && it.optLong("expires") > System.currentTimeMillis()
    } ?: false

    /** True for a stored token that verifies but whose expiry has passed. */
    val expired: Boolean get() = payload()?.let { it.optLong("expires") <= System.currentTimeMillis() } ?: false

    /** Stores the entry and asks the licence server for a token; runs on the caller's thread. */
    fun activate(email: String, code: String): Result {
        prefs.edit().putString("email", email).putString("code", code).apply()
        return try {
            val conn = URL("$server/activar").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(JSONObject().put("email", email).put("code", code).toString().toByteArray()) }
            val ok = conn.responseCode == 200
            val body = ((if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }).orEmpty()
            val answer = runCatching { JSONObject(body) }.getOrNull()
            if (!ok) return Result(false, answer?.optString("message").takeUnless { it.isNullOrEmpty() }
                ?: "El servidor de licencias rechazó la activación (${conn.responseCode}).")
            prefs.edit().putString("token", answer?.optString("token").orEmpty()).apply()
            if (licensed) Result(true, "¡Licencia activada! Ya puedes jugar las 8 fases.")
            else Result(false, "La licencia recibida no es válida.")
        } catch (e: Exception) {
            Result(false, "No se pudo conectar con el servidor de licencias. Revisa tu conexión.")
        }
    }

    /** The stored token's payload when its signature verifies; null for anything else. */
    private fun payload(): JSONObject? = try {
        val parts = prefs.getString("token", "")!!.split('.')
        val data = Base64Url.decode(parts[0])
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64Url.decodeStd(BuildConfig.LICENSE_PUBLIC_KEY)))
        val sig = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(data) }
        if (parts.size == 2 && sig.verify(Base64Url.decode(parts[1]))) JSONObject(String(data)) else null
    } catch (e: Exception) {
        null
    }
}
