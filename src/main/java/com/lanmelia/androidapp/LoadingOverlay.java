/*
 * Full-screen black overlay that covers the view behind it while showing a bold title, a subtitle,
 * a large indeterminate spinner and a cancel button. It starts hidden; show fills in the texts,
 * stores the cancel listener and makes the overlay visible, and pressing cancel calls that
 * listener and then hides the overlay.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelia.androidapp.dynamicui.ThemedButton;

public class LoadingOverlay extends RelativeLayout {

    TextView titleView = null;
    TextView subtitleView = null;
    ProgressBar progressBar = null;
    Point screenSize = null;

    public interface CancelListener {

        public void onCancel();
    };

    CancelListener callback = null;
    ThemedButton cancelButton = null;

    public LoadingOverlay(Context context) {
        super(context);

        // The screen size is read once here and fixes every position below, so later size changes
        // are not reflected.
        screenSize = AppUtils.getScreenSize();

        // FULLSCREEN BLACK OVERLAY, SHOW AND HIDE
        RelativeLayout.LayoutParams rll = new
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(rll);
        this.setBackgroundColor(Color.BLACK);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(getResources().getColor(R.color.white));

        RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rel.addRule(CENTER_HORIZONTAL);
        // Children are stacked by top margin as fractions of screen height: on a 1920 px tall
        // screen, the title sits at 480, the subtitle at 768 and the spinner at 1152.
        rel.topMargin = screenSize.y / 4;

        titleView.setLayoutParams(rel);
        this.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        subtitleView.setTypeface(null, Typeface.NORMAL);
        subtitleView.setTextColor(getResources().getColor(R.color.white));

        rel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rel.addRule(CENTER_HORIZONTAL);
        rel.topMargin = screenSize.y * 2 / 5;

        subtitleView.setLayoutParams(rel);
        this.addView(subtitleView);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setIndeterminate(true);

        // The spinner is half the screen width, 540 px on a 1080 px wide screen.
        rel = new RelativeLayout.LayoutParams(
                screenSize.x / 2,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rel.addRule(CENTER_HORIZONTAL);
        rel.topMargin = screenSize.y * 3 / 5;

        progressBar.setLayoutParams(rel);
        this.addView(progressBar);

        cancelButton = new ThemedButton(context);
        cancelButton.setText(AppUtils.getLocalizedString(android.R.string.cancel));

        rel = new RelativeLayout.LayoutParams(
                AppUtils.dpToPx(100, context),
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Cancel sits in the bottom-right corner, 100 dp wide with a 10 dp gap from the right
        // edge.
        rel.addRule(ALIGN_PARENT_RIGHT);
        rel.addRule(ALIGN_PARENT_BOTTOM);
        rel.rightMargin = AppUtils.dpToPx(10, context);

        cancelButton.setLayoutParams(rel);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // The listener runs before hide, and the overlay hides even when no listener is
                // set.
                if (callback != null)
                    callback.onCancel();

                hide();
            }
        });

        this.addView(cancelButton);

        // Hidden until show is called.
        this.setVisibility(View.GONE);
    }

    public void show(String title, String subtitle, CancelListener callback) {

        // Each show replaces the previous listener, so a cancel only reaches the caller of the
        // latest show.
        this.callback = callback;

        titleView.setText(title);
        subtitleView.setText(subtitle);
        this.setVisibility(View.VISIBLE);

        // A null listener hides the cancel button; a show with a listener makes it visible again.
        if (callback == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding keeps the texts and the listener; the next show overwrites them.
     */
    public void hide() {
        this.setVisibility(View.GONE);
    }
}
