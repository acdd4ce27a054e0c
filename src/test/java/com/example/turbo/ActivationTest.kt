/*
 * Drives the activation screen under Robolectric, with a licence server running on a free local
 * port or with nothing listening there. Each test fills the fields found by hint, clicks buttons
 * found by label and polls the status text until the background check answers. Licensing reads the
 * server address from the turbo.license.server property on every use, so the property is set
 * before the screen acts and cleared after each test.
 */
package com.example.turbo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private var server: Process? = null

    @After
    fun stop() {
        server?.destroy()
        // Left set, the property would point later tests, and the purchase link, at this test's
        // port.
        System.clearProperty("turbo.license.server")
    }

    /** Points Licensing at a free port on this machine, with the licence server stand-in there when [running]. */
    private fun licenceServer(running: Boolean) {
        // Binding port 0 yields a free port, which is closed again at once; if nothing is started
        // there, connections to it fail.
        val port = ServerSocket(0).use { it.localPort }
        if (running) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the single Java source file directly, with stderr merged so that one stream
            // carries the ready line.
            server = ProcessBuilder(java, "stubs/LicenseServer.java", "$port").redirectErrorStream(true).start()
            // Blocks until the server prints its first line, which must say listening, so no
            // request races its start.
            assertTrue(server!!.inputStream.bufferedReader().readLine().contains("listening"))
        }
        System.setProperty("turbo.license.server", "http://127.0.0.1:$port")
    }

    private fun open() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun button(a: Activity, label: String) = views(a.window.decorView).filterIsInstance<Button>().first { it.text == label }
    private fun field(a: Activity, hint: String) = views(a.window.decorView).filterIsInstance<EditText>().first { it.hint.startsWith(hint) }
    private fun status(a: Activity): TextView = Host.field(a, "status")

    /** Fills the form, presses ACTIVAR and waits for the answer from the background thread. */
    private fun activate(a: Activity, email: String, code: String): String {
        field(a, "Correo").setText(email)
        field(a, "Licencia").setText(code)
        button(a, "Activar").performClick()
        // The loop ends when the status leaves the waiting text, or after 20 s; an answer that
        // never shows that text ends it at once.
        val end = System.currentTimeMillis() + 20000
        while (status(a).text == "Comprobando…" && System.currentTimeMillis() < end) {
            // Idling the main looper runs what the background thread posted back, such as the new
            // status.
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        return status(a).text.toString()
    }

    @Test
    fun malformedEntryShowsTheShapeMessage() {
        val a = open()
        assertEquals("Escribe tu correo y tu licencia completa.", activate(a, "", "TC-1234-5678-9012"))
        assertEquals("Escribe tu correo y tu licencia completa.", activate(a, "ana@correo.co", "TC-1"))
    }

    @Test
    fun activationAsksTheServerAndShowsItsRefusal() {
        licenceServer(running = true)
        val a = open()
        val answer = activate(a, "ana@correo.co", "TC-1234-5678-9012")
        assertEquals("Licencia no válida: este servidor no activa licencias.", answer)
        assertTrue(button(a, "Activar").isEnabled)
        // The result stays canceled, so MainActivity, which re-reads the licence only on
        // RESULT_OK, leaves the game locked.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertFalse(Licensing(a).licensed)
        // The entry comes back pre-filled.
        val again = open()
        assertEquals("ana@correo.co", field(again, "Correo").text.toString())
        assertEquals("TC-1234-5678-9012", field(again, "Licencia").text.toString())
    }

    @Test
    fun unreachableServerSaysSo() {
        licenceServer(running = false)
        val a = open()
        // Nothing listens on the port, so the connection fails and the catch in Licensing.activate
        // gives this message.
        assertEquals("No se pudo conectar con el servidor de licencias. Revisa tu conexión.", activate(a, "ana@correo.co", "TC-1234-5678-9012"))
    }

    @Test
    fun buyOpensThePurchasePageAndBackReturnsToTheGame() {
        licenceServer(running = false)
        val a = open()
        button(a, "Comprar versión completa").performClick()
        val page = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The purchase link is the server address plus /comprar, so it follows the property to the
        // local port.
        assertEquals(Uri.parse(Licensing(a).purchaseUrl), page.data)
        assertTrue(Licensing(a).purchaseUrl.startsWith("http://127.0.0.1:"))
        button(a, "Volver al juego").performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun noTokenOrATokenThatDoesNotVerifyKeepsStagesLocked() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(Licensing(context).licensed)
        // An expiry of Long.MAX_VALUE rules expiry out, so only the signature can fail.
        val payload = """{"email":"ana@correo.co","code":"TC-1234-5678-9012","expires":${Long.MAX_VALUE}}"""
        val b64 = java.util.Base64.getUrlEncoder().withoutPadding()
        // Pairs that payload with 70 zero bytes as its signature; commit writes it before the next
        // read.
        context.getSharedPreferences("licence", Context.MODE_PRIVATE).edit()
            .putString("email", "ana@correo.co").putString("code", "TC-1234-5678-9012")
            .putString("token", b64.encodeToString(payload.toByteArray()) + "." + b64.encodeToString(ByteArray(70))).commit()
        assertFalse(Licensing(context).licensed)
        // A token that does not verify is neither licensed nor expired, since both read null from
        // payload().
        assertFalse(Licensing(context).expired)
        // MainActivity copies the licence state into the game when it is created, so stage 2 stays
        // shut.
        val main = Host.launch().get()
        assertFalse(main.game.licensed)
        assertFalse(main.game.canPlay(2))
    }
}
