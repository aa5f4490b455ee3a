/*
 * Shows activity_main edge-to-edge, with an insets listener on the root and a click listener on
 * launch_editor, both built from shared classes given an integer argument.
 */
package ai.ellalin.lumaq

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.inputmethod.TaggedCallbackAdapter
import app.camera.creative.ClickActionListener

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        val rootView: View = findViewById(R.id.root)
        ViewCompat.setOnApplyWindowInsetsListener(rootView, TaggedCallbackAdapter(this, 24))
        // Triggers an inset pass so the newly set listener runs with the current insets.
        ViewCompat.requestApplyInsets(rootView)

        findViewById<Button>(R.id.launch_editor).setOnClickListener(ClickActionListener(this, 4))
    }
}
