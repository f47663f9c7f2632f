// Part of the ad network stand-in: the plain placeholder that every stand-in ad shows, one solid
// colour with the placement as its word, in a view (banner) or a dialog (interstitial, video).
package com.beldedor.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class Placeholder {

    static TextView view(Context context, String word, int colour, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colour);
        view.setTextColor(Color.WHITE);
        view.setOnClickListener(onClick);
        return view;
    }

    static void showDialog(Activity activity, View view, DialogInterface.OnDismissListener onDismiss) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
