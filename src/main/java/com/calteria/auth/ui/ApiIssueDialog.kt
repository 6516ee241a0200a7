/*
 * Tells the user about an API issue and points them to the API-update URL read from Storage, with
 * a single button that opens that URL. show() builds a fragment dialog only for an Activity that
 * has none showing under TAG; otherwise it shows a long toast with the same message. The finish
 * flag is kept in the fragment arguments, so it survives recreation, and onDismiss reads it to
 * close the host activity.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.calteria.auth.R
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Utils
import com.calteria.auth.util.showToast

/**
 * Shows a dialog about an API issue that only allows going to the api-update url
 */
internal class ApiIssueDialog : DialogFragment() {
  companion object {
    private const val TAG = "ApiIssueDialog"
    private const val ARG_FINISH_ON_DISMISS = "arg_finish_on_dismiss"

    fun show(ctx: Context, finishOnDismiss: Boolean = false) {
      // The tag check stops repeated calls from stacking dialogs; a repeat call, like a
      // non-Activity context, falls through to the toast.
      if (ctx is Activity && ctx.fragmentManager.findFragmentByTag(TAG) == null) {
        ApiIssueDialog().apply {
          arguments = bundleOf(ARG_FINISH_ON_DISMISS to finishOnDismiss)
        }.show(ctx.fragmentManager, TAG)
      } else {
        val apiUpdateUrl = InjectorUtil.provideStorage(ctx).getApiUpdateUrl()
        val message = ctx.getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)
        ctx.showToast(message, Toast.LENGTH_LONG)
      }
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val apiUpdateUrl = InjectorUtil.provideStorage(activity).getApiUpdateUrl()
    val message = getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)
    return AlertDialog.Builder(activity)
        .setTitle(R.string.com_calteria_sdk_api_issue_dialog_title)
        .setMessage(message)
        .setPositiveButton(R.string.com_calteria_sdk_api_issue_dialog_pos_button) { _, _ ->
          Utils.launchUrl(activity, apiUpdateUrl!!)
        }
        .create()
        .apply {
          // The button colour is set in the show listener because AlertDialog creates its buttons
          // only when the dialog is shown.
          setOnShowListener {
            getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.com_calteria_sdk_color_accent))
          }
        }
  }

  @Deprecated("Deprecated in Java")
  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)

    // show() always sets arguments, so the flag is present for dialogs created there.
    if (arguments!!.getBoolean(ARG_FINISH_ON_DISMISS, false)) {
      activity?.finish()
    }
  }
}
