/*
 * Decides when to ask for a rating and shows a star-picker dialog. A countdown in a private
 * preferences file starts at 3 by default. It drops by one on each checkAppRating call that
 * doesn't prompt. Once it reaches 0 and no rating is saved, the dialog appears. Rate Now saves the
 * stars, marks the app rated and opens the store. Later resets the countdown to 0 so the next
 * check prompts again. Every path ends in onFinish.
 */
package fr.prinorix.solo.core

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import fr.prinorix.solo.R
import fr.prinorix.solo.constant.SettingsConst

class RateThisApp(private val context: Context) {

    private val settings: SharedPreferences = context.getSharedPreferences(SettingsConst.RateThisApp, Context.MODE_PRIVATE)
    /**
     * Holds the stars chosen in the dialog, from 1 to 5. It stays 0 if Rate Now is pressed before
     * any star is tapped.
     */
    private var rateValue : Int = 0

    fun isThisAppRated(): Boolean {
        return settings.getBoolean(SettingsConst.RateDone, false)
    }

    fun isDeadlineExpired(): Boolean {
        // An unset delay counts as 3.
        return settings.getInt(SettingsConst.RateDelay, 3) <= 0
    }

    fun shouldRateThisApp(): Boolean {
        return !isThisAppRated() && isDeadlineExpired()
    }

    private fun decreaseDelay() {
        val editor = settings.edit()
        editor.putInt(SettingsConst.RateDelay, settings.getInt(SettingsConst.RateDelay, 3) - 1)
        editor.apply()
    }

    /**
     * Trace on a fresh install: calls one to three lower the delay 3→2→1→0 and continue at once.
     * The fourth call sees 0 and shows the dialog. After a rating is saved, the delay keeps
     * dropping but no dialog is shown.
     */
    fun checkAppRating(onFinish: () -> Unit) {
        if (!shouldRateThisApp()) {
            decreaseDelay()
            onFinish()
        } else {
            showRateAppDialog() {onFinish()}
        }
    }

    fun showRateAppDialog(onFinish: () -> Unit) {
        val dialog = Dialog(context as AppCompatActivity)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rate_app)
        dialog.setCanceledOnTouchOutside(false)
        // The back key closes it as Later does: the prompt comes back next time.
        dialog.setOnCancelListener { onFinish() }
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val rate1 = dialog.findViewById<ImageButton>(R.id.rate1)
        val rate2 = dialog.findViewById<ImageButton>(R.id.rate2)
        val rate3 = dialog.findViewById<ImageButton>(R.id.rate3)
        val rate4 = dialog.findViewById<ImageButton>(R.id.rate4)
        val rate5 = dialog.findViewById<ImageButton>(R.id.rate5)
        val rateNowButton = dialog.findViewById<Button>(R.id.btnRateNow)
        val rateLaterButton = dialog.findViewById<Button>(R.id.btnRateLater)

        // Row n is the filled (1) or empty (0) pattern used when star n+1 is tapped.
        val rateNum = arrayOf(
            intArrayOf(1, 0, 0, 0, 0),
            intArrayOf(1, 1, 0, 0, 0),
            intArrayOf(1, 1, 1, 0, 0),
            intArrayOf(1, 1, 1, 1, 0),
            intArrayOf(1, 1, 1, 1, 1)
        )

        val rateViews = arrayOf(rate1, rate2, rate3, rate4, rate5)
        rateViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                for (i in rateNum[index].indices) {
                    // Tapping the third star (index 2) uses row 1,1,1,0,0. Stars 1 to 3 are
                    // filled, 4 and 5 are outlined, and rateValue becomes 3.
                    rateViews[i].setBackgroundResource(if (rateNum[index][i] == 0) R.drawable.ic_star else R.drawable.ic_star_filled)
                }
                rateValue = index + 1
            }
        }

        rateNowButton.setOnClickListener {
            saveRating()
            PlayStoreClient.openPlayStore(context)
            dialog.dismiss()
            onFinish()
        }

        rateLaterButton.setOnClickListener {
            rateLater()
            dialog.dismiss()
            onFinish()
        }

        dialog.show()
    }

    private fun saveRating() {
        val editor = settings.edit()
        editor.putInt(SettingsConst.RateValue, rateValue)
        editor.putBoolean(SettingsConst.RateDone, true)
        editor.apply()
    }

    private fun rateLater() {
        val editor = settings.edit()
        editor.putInt(SettingsConst.RateDelay, 0)
        editor.putBoolean(SettingsConst.RateDone, false)
        editor.apply()
    }
}
