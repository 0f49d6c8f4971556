/*
 * Applies window-level display rules to an activity or view: padding for the system bars, an
 * orientation lock chosen by a string resource, and hidden system bars. Companion helpers resolve
 * colors from a context.
 */
package fr.prinorix.solo.core

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import fr.prinorix.solo.R
import fr.prinorix.solo.enums.RotationMode

class AppUI {
    fun enableEdgeToEdge(view: View) {
        // Pads the view by the system bar insets and returns them unconsumed, so child views still
        // receive them. Each call replaces the earlier padding rather than adding to it.
        ViewCompat.setOnApplyWindowInsetsListener(view) { view: View, insets: WindowInsetsCompat ->
            val i = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(i.left, i.top, i.right, i.bottom)
            insets
        }
    }
    fun lockRotation(activity: Activity) {
        // A value that matches neither mode leaves the requested orientation unchanged.
        val rotationMode = activity.resources.getString(R.string.rotation_mode)
        if (rotationMode == RotationMode.Portrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (rotationMode == RotationMode.Landscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
    }
    fun hideSystemBars(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the platform controller hides the bars, and a null controller means
            // nothing is hidden.
            activity.window.insetsController?.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // Older versions use immersive-sticky flags, so a swipe shows the bars for a moment
            // before they hide again.
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    companion object {
        fun getColor(color: Int, context: Context): Int {
            return ContextCompat.getColor(context, color)
        }
        fun getThemeColor(color: Int, context: Context): TypedValue {
            val tv = TypedValue()
            context.theme.resolveAttribute(color, tv, true)
            return tv
        }
    }
}
