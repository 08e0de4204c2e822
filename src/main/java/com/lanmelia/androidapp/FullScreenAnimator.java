/*
 * Hides a set of views by sliding each one off its nearest screen edge, then brings them back
 * after a delay. setViews must run first: it builds one translation animator per view.
 * enableFullScreen plays the animators forward and arms a 1.5 s timer whose slideOutAll reverses
 * them. View tags track progress as enabling, enabled, disabling and disabled, and the first view
 * stands in for the whole set.
 */
package com.lanmelia.androidapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FullScreenAnimator {

    private List views = null;
    private List animators = null;

    /**
     * A no-argument Handler is bound to the creating thread's looper, so the timer runs there.
     */
    private Handler handler = new Handler();
    private Runnable resetRunnable = null;

    private ObjectAnimator createSlideAnimator(View view) {

        Point screenSize = AppUtils.getScreenSize();
        int w = screenSize.x;
        int h = screenSize.y;

        int[] surfaceLoc = new int[2];
        // Position and size are read once, when setViews runs, so the views should already be laid
        // out by then.
        view.getLocationOnScreen(surfaceLoc);

        DebugLog.log("", "animator view loc:" + surfaceLoc[0] + "," + surfaceLoc[1]);

        class SlidingParam {
            public int from = -1;
            public int to = 0;
            public String property = "";
        }

        // Generate all animations, select best one
        SlidingParam pUp = new SlidingParam();
        pUp.from = surfaceLoc[1]; // Movement of surface to screen edge, distance from surface top edge to current screen edge
        pUp.to = -pUp.from - view.getHeight();
        pUp.property = "translationY";

        SlidingParam pDown = new SlidingParam();
        pDown.from = h - (surfaceLoc[1] + view.getHeight()); // Move to other edge of screen, which is surface+surfaceHeight, to screen edge
        pDown.to = pDown.from + view.getHeight();
        pDown.property = "translationY";

        SlidingParam pLeft = new SlidingParam();
        pLeft.from = surfaceLoc[0]; // Surface edge from screen edge
        pLeft.to = -pLeft.from - view.getWidth();
        pLeft.property = "translationX";

        SlidingParam pRight = new SlidingParam();
        pRight.from = w - (surfaceLoc[0] + view.getWidth()); // Screen edge from second surface edge
        pRight.to = pRight.from + view.getWidth();
        pRight.property = "translationX";

        ArrayList<SlidingParam> options = new ArrayList();

        options.add(pUp);
        options.add(pDown);
        options.add(pLeft);
        options.add(pRight);

        // Find best one
        SlidingParam param = pUp;

        // Picks the edge with the smallest distance, keeping the earlier option on ties. Example:
        // a 200x100 view at (20, 300) on a 1080x1920 screen gives up 300, down 1520, left 20 and
        // right 860, so it moves left to translationX -220.
        for (SlidingParam opt : options)
            if (opt.from < param.from)
                param = opt;

        DebugLog.log("", "animator res tr:" + param.property + ",res move:" + param.to);

        // With one value, the animation starts from the property's current value, so playing it
        // forward moves the view off screen and reversing returns it.
        return ObjectAnimator.ofFloat(view, param.property, param.to);
    }

    /**
     * Cancels any pending timer before posting a new one, so repeated calls push the slide-back
     * 1500 ms past the latest call.
     */
    private void scheduleReset() {

        if (resetRunnable != null)
            handler.removeCallbacks(resetRunnable);

        resetRunnable = new Runnable() {
            @Override
            public void run() {
                slideOutAll();
            }
        };

        handler.postDelayed(resetRunnable, 1500);
    }

    /**
     * Reverses every animator over 700 ms, bringing the views back, and tags them so the end
     * listener marks them disabled.
     */
    public void slideOutAll() {

        for (ObjectAnimator animator : (List<ObjectAnimator>) animators) {
            animator.setDuration(700);
            animator.reverse();
            ((View) animator.getTarget()).setTag("disabling");
        }
    }


    public void enableFullScreen(boolean forceOn) {

        if (views.size() == 0 || animators.size() == 0) {

            DebugLog.log("", "Fullscreen animator not set up correctly!!");
            return;
        }

        boolean disabled = false;
        View v = (View) (((ObjectAnimator) animators.get(0)).getTarget());
        if (v.getTranslationY() > 0 || v.getTranslationX() > 0)
            disabled = true;

        DebugLog.log("", "animator enableFullScreen view tag:" + v.getTag());

        // The tag may be null before the first animation, leaving enabled false. In the check
        // below, && binds tighter than ||, so the timer is rearmed only when forceOn is set and
        // the first animator is not midway through disabling.
        String state = (String) v.getTag();
        boolean enabled = (v.getTag() != null) ? ((String) v.getTag()).equals("enabled") : false;

        // Sliding in starts a timer to slide out again, skipped unless forced or while disabling is ongoing
        if (((ObjectAnimator) animators.get(0)).isRunning() && state.equals("disabling") || !forceOn)
            DebugLog.log("", "animator skipping disabling timer reset due to disabling ongoing");
        else
            scheduleReset();

        // SKIP RE-TRIGGERING OF ANIMATORS WHEN NOT REQUIRED

        if (((ObjectAnimator) animators.get(0)).isRunning() || enabled)
            return;

        // Reached only when the first animator is idle and not enabled; each view is tagged
        // enabling so the listener can mark it enabled.
        for (ObjectAnimator animator : (List<ObjectAnimator>) animators) {
            animator.setDuration(500);
            animator.start();
            ((View) animator.getTarget()).setTag("enabling");
        }

    }

    public void setViews(List views) {

        this.views = views;
        this.animators = new ArrayList();

        for (View v : (List<View>) views) {

            // onAnimationEnd fires for both directions, and the tag set by whoever started the
            // animation tells which one finished.
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    // Either disable or enable action finished, mark as such
                    View v = (View) ((ObjectAnimator) animator).getTarget();
                    if (v.getTag().equals("disabling"))
                        v.setTag("disabled");
                    else if (v.getTag().equals("enabling"))
                        v.setTag("enabled");
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            };

            Animator animator = createSlideAnimator(v);
            animator.addListener(listener);

            animators.add(animator);
        }
    }
}
