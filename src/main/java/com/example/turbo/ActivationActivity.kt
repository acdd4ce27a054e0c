/*
 * Builds a scrollable activation screen entirely in code, with no layout XML, and pre-fills the
 * email and license fields from the stored `Licensing` values. Pressing the activate button checks
 * the input locally, then runs `Licensing.activate` on a worker thread and shows the result in the
 * status line. On success it returns `RESULT_OK` and closes shortly after. `licensing` must be
 * created before any field is filled, because the email, code, expired flag and purchase URL are
 * all read from it.
 */
package com.example.turbo

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla de activación: el jugador escribe su correo y su licencia, y se valida con Licensing.
 * También ofrece el botón de compra (abre la página).
 */
class ActivationActivity : Activity() {

    private lateinit var licensing: Licensing
    private lateinit var email: EditText
    private lateinit var code: EditText
    private lateinit var status: TextView
    private lateinit var activate: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Created first, because the text fields, the expired notice and the purchase button below
        // all read from this instance.
        licensing = Licensing(this)

        // Converts dp to whole pixels using the device density; for example, 24 on a density-2
        // screen gives 48 px.
        val dp = { v: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt() }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(40), dp(24), dp(32))
        }

        fun text(s: String, size: Float, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false) = TextView(this).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        }

        fun field(hint: String, type: Int) = EditText(this).apply {
            this.hint = hint; inputType = type
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF78909C.toInt())
            textSize = 18f
            isSingleLine = true
            background = GradientDrawable().apply {
                setColor(0xFF0B0F13.toInt()); setStroke(dp(1), 0xFF455A64.toInt()); cornerRadius = dp(10).toFloat()
            }
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }

        fun button(label: String, primary: Boolean, onClick: () -> Unit) = Button(this).apply {
            text = label; textSize = 17f; typeface = Typeface.DEFAULT_BOLD; isAllCaps = true
            setTextColor(if (primary) 0xFF3E1400.toInt() else 0xFFFFFFFF.toInt())
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                if (primary) intArrayOf(0xFFFFD54F.toInt(), 0xFFE65100.toInt()) else intArrayOf(0xFF37474F.toInt(), 0xFF263238.toInt())
            ).apply { cornerRadius = dp(12).toFloat() }
            setOnClickListener { onClick() }
        }

        root.addView(text("TURBO CARRETERA", 28f, 0xFFFFB300.toInt(), bold = true))
        root.addView(text("Desbloquea la ruta completa por Colombia", 18f, bold = true))
        root.addView(text(
            "La fase 1 (Madrid) es gratis. Con la versión completa juegas las 8 fases: " +
                "Chipaque, Acacías, Rovira, Girardot, Melgar, La Línea y Santa Marta.",
            15f, 0xFFB0BEC5.toInt()
        ))

        root.addView(spacer(dp, 12))
        root.addView(text("¿Ya compraste? Escribe tu correo y tu licencia:", 15f))

        email = field("Correo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // Puts back the email saved by a previous activation, so a renewal only needs a tap on
        // ACTIVAR.
        email.setText(licensing.email)
        root.addView(email)

        root.addView(spacer(dp, 10))
        code = field("Licencia (TC-XXXX-XXXX-XXXX)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        code.setText(licensing.code)
        root.addView(code)

        root.addView(spacer(dp, 14))
        activate = button("Activar", true) { doActivate() }
        root.addView(activate)

        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress)

        status = text("", 15f)
        root.addView(status)
        // Shown in amber rather than red, since a stored license exists and only needs to be
        // checked again online.
        if (licensing.expired) {
            status.text = "Tu licencia necesita renovarse: conéctate a internet y pulsa ACTIVAR."
            status.setTextColor(0xFFFFD54F.toInt())
        }

        root.addView(spacer(dp, 18))
        root.addView(text("¿Aún no la tienes?", 15f, 0xFFB0BEC5.toInt()))
        root.addView(button("Comprar versión completa", false) {
            // Opens the purchase URL from `Licensing` in whatever app handles `ACTION_VIEW` for
            // it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(licensing.purchaseUrl)))
        })

        root.addView(spacer(dp, 10))
        root.addView(button("Volver al juego", false) { finish() })

        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFF101418.toInt())
            isFillViewport = true
            addView(root, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Pads the scroll view by the status-bar and navigation-bar insets, so the first and
            // last views are not drawn under the system bars.
            setOnApplyWindowInsetsListener { v, insets ->
                v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
                insets
            }
        }
        root.gravity = Gravity.CENTER_HORIZONTAL
        setContentView(scroll)
    }

    /**
     * The width of 1 px is irrelevant inside the vertical layout; only the height in dp makes the
     * gap.
     */
    private fun spacer(dp: (Int) -> Int, h: Int) = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    private fun doActivate() {
        val e = email.text.toString()
        val c = code.text.toString()
        // A light local check before any network work: it needs an "@" in the email and at least 8
        // characters of license, so "TC-1234" (7 characters) is rejected here.
        if (!e.contains("@") || c.length < 8) {
            showStatus("Escribe tu correo y tu licencia completa.", false)
            return
        }
        // Disabled so a second tap cannot start another activation thread while one is still
        // running.
        activate.isEnabled = false
        progress.visibility = View.VISIBLE
        showStatus("Comprobando…", true)
        // `activate` runs on a plain thread, and every view change is posted back with
        // `runOnUiThread`, because views may only be touched on the UI thread.
        Thread {
            val r = licensing.activate(e, c)
            runOnUiThread {
                activate.isEnabled = true
                progress.visibility = View.GONE
                showStatus(r.message, r.ok)
                if (r.ok) {
                    setResult(RESULT_OK)
                    // Waits 1200 ms so the player can read the success message before the screen
                    // closes.
                    status.postDelayed({ finish() }, 1200)
                }
            }
        }.start()
    }

    /**
     * Green for success or progress, red for errors.
     */
    private fun showStatus(msg: String, ok: Boolean) {
        status.text = msg
        status.setTextColor(if (ok) 0xFF69F0AE.toInt() else 0xFFFF5252.toInt())
    }
}
