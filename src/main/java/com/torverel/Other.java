/*
 * Holds MessageBar, which inflates the mb layout into the activity's content frame, pins it to the
 * top or bottom and removes it when its single button is tapped.
 */
package com.torverel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Other {

    /**
     * A bar with a message and one button, at the top or the bottom of the activity's content
     */
    public static class MessageBar {

        public interface OnMessageClickListener {
            public void onMessageClick();
        }

        private final Activity activity;
        private final boolean isTop;

        /**
         * isTop fixes the side for every show() on this instance.
         */
        public MessageBar(final Activity activity, final boolean isTop) {
            this.activity = activity;
            this.isTop = isTop;
        }

        /**
         * An icon of -1 means none. The button hides the bar, then calls the listener if any.
         */
        public void show(final String message, final String button, final int icon, final OnMessageClickListener listener) {

            final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            // Inflating against the content frame with attach set to false gives the bar
            // FrameLayout.LayoutParams, which the cast on the next line relies on.
            final View bar = activity.getLayoutInflater().inflate(R.layout.mb, content, false);
            final TextView messageView = (TextView) bar.findViewById(R.id.mbMessage);
            final TextView buttonView = (TextView) bar.findViewById(R.id.mbButton);

            ((FrameLayout.LayoutParams) bar.getLayoutParams()).gravity = isTop ? Gravity.TOP : Gravity.BOTTOM;
            messageView.setText(message);
            if (icon != -1) {
                // icon is a drawable resource id, drawn to the left of the message text.
                messageView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }

            buttonView.setText(button);
            buttonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The bar is removed before the listener runs, so the listener already sees it
                    // gone.
                    content.removeView(bar);
                    if (listener != null) {
                        listener.onMessageClick();
                    }
                }
            });

            // Each show adds a new bar, and earlier bars stay until their own button is tapped.
            content.addView(bar);
        }
    }
}
