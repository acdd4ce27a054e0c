package com.example.turbo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

/**
 * The launcher: creates the licence, the progress, the input, the game and its sound, and shows
 * the game view full screen. Opens the activation screen when the game asks to unlock.
 */
class MainActivity : Activity() {
    lateinit var game: Game; private set
    lateinit var view: GameView; private set
    private lateinit var licensing: Licensing
    private lateinit var audio: Audio
    private val input = Input()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        licensing = Licensing(this)
        game = Game(input, Progress(PrefsStorage(getSharedPreferences("progress", MODE_PRIVATE))))
        game.licensed = licensing.licensed
        audio = Audio(this)
        view = GameView(this, game, input, audio) {
            startActivityForResult(Intent(this, ActivationActivity::class.java), REQUEST_ACTIVATION)
        }
        setContentView(view)
        view.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ACTIVATION && resultCode == RESULT_OK) game.licensed = licensing.licensed
    }

    override fun onPause() {
        super.onPause()
        audio.pause()
        // A race left in the background comes back paused.
        input.requestPause()
    }

    override fun onResume() {
        super.onResume()
        audio.resume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        audio.setSuspended(!hasFocus)
    }

    override fun onDestroy() {
        super.onDestroy()
        audio.release()
    }

    companion object {
        private const val REQUEST_ACTIVATION = 1
    }
}
