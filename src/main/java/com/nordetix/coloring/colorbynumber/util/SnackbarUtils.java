/*
 * Builds and shows a snackbar with amber action text, a rounded background, and side and bottom
 * margins taken from the static margin field. Each setter does nothing for a null snackbar and
 * otherwise changes the snackbar's own view, so makeSnackbar applies them before show. Its action
 * first dismisses the snackbar and then forwards the click to the caller's listener, if any.
 */
package com.nordetix.coloring.colorbynumber.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordetix.coloring.colorbynumber.R;

public class SnackbarUtils {
    private static int margin;

    /**
     * A GradientDrawable background is returned as is and changed in place, and a ColorDrawable is
     * copied into a new GradientDrawable of the same colour. Any other background gives null, so
     * setCornerRadius then leaves it alone.
     */
    private static GradientDrawable toGradientDrawable(Drawable background) {
        GradientDrawable backgroundGradient = null;
        if (background instanceof GradientDrawable) {
            backgroundGradient = (GradientDrawable) background;
        } else if (background instanceof ColorDrawable) {
            backgroundGradient = new GradientDrawable();
            backgroundGradient.setColor(((ColorDrawable) background).getColor());
        }
        return backgroundGradient;
    }

    public static Snackbar makeSnackbar(View anchorView,
                                           String msg,
                                           int duration,
                                           String actionName,
                                           final View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(anchorView, msg, duration);
        SnackbarUtils.setActionTextColor(snackbar, Color.parseColor("#FFE082")); // Amber 200
        // GradientDrawable.setCornerRadius takes pixels, so 12 is not scaled by screen density.
        SnackbarUtils.setCornerRadius(snackbar, 12);
        SnackbarUtils.setMargins(snackbar, margin, 0, margin, margin);
        snackbar.setAction(actionName, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                if(listener != null) {
                    listener.onClick(v);
                }
            }
        });
        snackbar.show();
        return snackbar;
    }

    public static void setCornerRadius(Snackbar snackbar, float radius) {
        if (snackbar != null) {
            GradientDrawable backgroundGradient = toGradientDrawable(snackbar.getView().getBackground());
            if (backgroundGradient != null) {
                backgroundGradient.setCornerRadius(radius);
                snackbar.getView().setBackgroundDrawable(backgroundGradient);
            }
        }
    }

    public static void setMargins(Snackbar snackbar, int left, int top, int right, int bottom) {
        if (snackbar != null) {
            // The view's layout params must be MarginLayoutParams, or the cast throws; they are
            // changed in place and take effect on the next layout.
            ViewGroup.MarginLayoutParams snackbarParams = (ViewGroup.MarginLayoutParams) snackbar.getView().getLayoutParams();
            snackbarParams.setMargins(left, top, right, bottom);
        }
    }

    public static void setActionTextColor(Snackbar snackbar, int color) {
        if (snackbar != null) {
            // Looks the action button up by the design library's id; a snackbar view without that
            // id would make setTextColor throw.
            Button snackbarActionButton = snackbar.getView().findViewById(R.id.snackbar_action);
            snackbarActionButton.setTextColor(color);
        }
    }
}
