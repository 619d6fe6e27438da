/*
 * Shows a text as a long-duration toast from any given Context.
 */
package com.lanratra.android.common.ui.utility;

import android.content.Context;
import android.widget.Toast;

public class UIToast {

    public static void showToastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
