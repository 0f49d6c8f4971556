/*
 * Runs a caller's action only after the privacy policy has been accepted. Once accepted, a flag in
 * a private preferences file lets later checks run the action at once. Otherwise a modal dialog
 * runs it only after the box is ticked and Continue is pressed.
 */
package fr.prinorix.solo.core

import android.content.Context
import android.content.SharedPreferences
import android.text.method.LinkMovementMethod
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import fr.prinorix.solo.R
import fr.prinorix.solo.constant.SettingsConst

class PrivacyPolicy(private val context: Context) {

    private val settings: SharedPreferences = context.getSharedPreferences(SettingsConst.PrivacyPolicy, Context.MODE_PRIVATE)

    fun checkPrivacyPolicy(onAgreed: () -> Unit) {
        if (isPrivacyPolicyAgreed()) {
            onAgreed()
        } else {
            showPrivacyPolicyDialog { onAgreed() }
        }
    }

    fun isPrivacyPolicyAgreed(): Boolean {
        return settings.getBoolean(SettingsConst.PrivacyPolicyAgreed, false)
    }

    fun showPrivacyPolicyDialog(onAgreed: () -> Unit) {
        // The context given to the constructor must be an AppCompatActivity, or this cast throws.
        val inflater = (context as AppCompatActivity).layoutInflater
        val view = inflater.inflate(R.layout.dialog_cgu_policy, null)
        val acceptCheckbox = view.findViewById<CheckBox>(R.id.chckBxAcceptPolicy)
        val infoTextView = view.findViewById<TextView>(R.id.bxTxtPolicy)

        // Pour rendre les liens cliquables
        infoTextView.movementMethod = LinkMovementMethod.getInstance()

        val builder = AlertDialog.Builder(context).apply {
            setTitle(R.string.cgu_policy_title)
            setView(view)
            // The dialog is not cancelable, so back and outside taps cannot close it. The two
            // buttons are the only way out.
            setCancelable(false)

            setPositiveButton(R.string.continuer) { dialog, _ ->
                if (acceptCheckbox.isChecked) {
                    // Sauvegarder dans les préf
                    val editor = settings.edit()
                    editor.putBoolean(SettingsConst.PrivacyPolicyAgreed, true)
                    editor.apply()
                    dialog.dismiss()
                    onAgreed.invoke()
                } else {
                    Toast.makeText(context, R.string.please_accept_cgu_policy, Toast.LENGTH_SHORT).show()
                }
            }

            setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
                (this@PrivacyPolicy.context as AppCompatActivity).finish()
                // Declining finishes the activity and then ends the whole process.
                System.exit(0)
            }
        }

        val dialog = builder.create()

        // This keeps Continue enabled only while the box is ticked.
        acceptCheckbox.setOnCheckedChangeListener { _, isChecked ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = isChecked
        }

        dialog.show()
        // AlertDialog creates its buttons during show(), so Continue can only be disabled after
        // that call.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    }
}
