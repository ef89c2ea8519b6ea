/*
 * Stands in for a feedback-prompt library, which is not served here: it counts its calls and, on
 * the call that reaches the given number, once, asks for feedback by email.
 */
package com.bana.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class FeedbackPrompt {
    private static final String PREFS_NAME = "feedback_prompt";
    private static final String KEY_CALLS = "calls";
    private static final String KEY_SHOWN = "shown";

    /**
     * Counts this call; on the call that reaches {@code times} it shows a dialog whose button
     * writes an email to {@code email} with {@code subject}, and returns true. The dialog is
     * shown only once; every other call returns false.
     */
    public static boolean showIfNeeded(final Activity activity, int times, final String email,
                                       final String subject) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SHOWN, false)) {
            return false;
        }
        int calls = prefs.getInt(KEY_CALLS, 0) + 1;
        if (calls < times) {
            prefs.edit().putInt(KEY_CALLS, calls).apply();
            return false;
        }
        prefs.edit().putInt(KEY_CALLS, calls).putBoolean(KEY_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setMessage("Tell us what you think of the app, or what should work better.")
                .setPositiveButton("Send email", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                            // No mail app: the dialog just closes.
                        }
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
        return true;
    }
}
