/*
 * Shows a simple alert dialog with an optional title and message and a single OK button, created
 * through newInstance.
 */
package com.ralrafen.widget

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.ralrafen.R

class IncapableDialog : DialogFragment() {

    companion object {
        val EXTRA_TITLE = "extra_title"
        val EXTRA_MESSAGE = "extra_message"

        fun newInstance(title: String?, message: String?): IncapableDialog {
            val dialog = IncapableDialog()
            // Title and message go into the arguments bundle, so they survive the fragment being
            // recreated.
            val args = Bundle()
            args.putString(EXTRA_TITLE, title)
            args.putString(EXTRA_MESSAGE, message)
            dialog.arguments = args

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val arg = arguments
        val title = arg?.getString(EXTRA_TITLE) ?: ""
        val message = arg?.getString(EXTRA_MESSAGE) ?: ""

        val alertDialog = activity?.let { AlertDialog.Builder(it) }
        // A null or empty title or message leaves that part out of the dialog.
        if (title.isNotEmpty()) {
            alertDialog?.setTitle(title)
        }
        if (message.isNotEmpty())
            alertDialog?.setMessage(message)
        // The listener is empty, so the button only closes the dialog.
        alertDialog?.setPositiveButton(R.string.button_ok) { _, _ -> }
        // The fragment must be attached to an activity here; otherwise the builder is null and
        // this line throws.
        return alertDialog!!.create()
    }
}
