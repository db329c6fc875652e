/*
 * Wraps a PopupWindow and forwards its readiness, action and close events to an ExitPopupListener.
 * Each method checks for a null popupWindow or listener first.
 */
package com.nordetix.coloring.colorbynumber.layout;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nordetix.coloring.colorbynumber.R;

public class ExitPopupWindow {

    private Activity activity;
    private PopupWindow popupWindow;
    private View anchorView;
    private ExitPopupListener listener;

    public ExitPopupWindow(Activity activity, ExitPopupListener listener) {
        this.activity = activity;
        this.listener = listener;
        init();
    }

    private void init() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_exit, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.findViewById(R.id.popup_exit_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAction(v);
            }
        });
        contentView.findViewById(R.id.popup_exit_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClose(v);
            }
        });
        notifyPopupReady(contentView);
    }


    private void notifyPopupReady(View contentView) {
        if (listener != null) {
            listener.onPopupReady(popupWindow);
        }
    }

    private void notifyAction(View v) {
        if (listener != null) {
            listener.onAction();
        }
    }


    private void notifyClose(View v) {

        if (listener != null) {
            listener.onClose(popupWindow);
        }
    }

    public boolean isShowing() {
        if (popupWindow != null && popupWindow.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    /**
     * NO_GRAVITY with offsets 0, 0 places the popup at the top-left of the anchor's window.
     */
    public void show(View anchorView) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }


    /**
     * Events reach the listener given to the constructor; with a null listener each notify method
     * does nothing.
     */
    public interface ExitPopupListener {


        void onPopupReady(PopupWindow exitPopupWindow);

        void onAction();

        void onClose(PopupWindow exitPopupWindow);
    }
}
