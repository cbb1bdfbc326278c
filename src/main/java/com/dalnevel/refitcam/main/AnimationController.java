/*
 * Builds and starts slide animations that move a view in or out by its own width or height, and
 * keeps the view's visibility in step with them. A show makes the view VISIBLE when the animation
 * starts, and a hide makes it INVISIBLE when it ends. getInstance lazily creates and returns one
 * shared instance. That instance holds no other state, so both overloads depend only on their
 * arguments and the view's current size.
 */
package com.dalnevel.refitcam.main;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationController {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AnimationController instance = null;

    public static final AnimationController getInstance() {
        if (instance == null) {
            instance = new AnimationController();
        }

        return instance;
    }

    private AnimationController() {}

    /**
     * 슬라이드 애니메이션을 설정한다.
     * @param view 대상 뷰
     * @param isShow 보이기 or 감추기
     * @param type 슬라이드 타입
     */
    public void setSlideAnimation(final View view, final boolean isShow, DataDefine.SlideType type) {
        // Offsets come from view.getWidth() and getHeight() at call time, so a view not yet laid
        // out (size 0) gets a zero-distance slide. A show starts at the offset and ends at 0, and
        // a hide starts at 0 and ends at the offset. Example: for a 300 px tall view, MOVE_UP with
        // isShow true starts 300 px above its place and slides down into it.
        TranslateAnimation animation = null;

        if (isShow) {
            switch (type) {
                case MOVE_UP:
                    animation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
                    break;

                case MOVE_DOWN:
                    animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
                    break;

                case MOVE_LEFT:
                    animation = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
                    break;

                case MOVE_RIGHT:
                    animation = new TranslateAnimation(view.getWidth(), 0, 0, 0);
                    break;
            }
        } else {
            switch (type) {
                case MOVE_UP:
                    animation = new TranslateAnimation(0, 0, 0, -view.getHeight());
                    break;

                case MOVE_DOWN:
                    animation = new TranslateAnimation(0, 0, 0, view.getHeight());
                    break;

                case MOVE_LEFT:
                    animation = new TranslateAnimation(0, -view.getWidth(), 0, 0);
                    break;

                case MOVE_RIGHT:
                    animation = new TranslateAnimation(0, view.getWidth(), 0, 0);
                    break;
            }
        }

        // A fixed 200 ms, with a decelerating interpolator so the slide is fast at first and slows
        // near its end.
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // A show on a view that is already VISIBLE leaves it as it is. A hidden view is
                // made visible at the first frame so the slide can be seen.
                if (view.getVisibility() != View.VISIBLE) {
                    if (isShow) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the view keeps its space in the layout after
                // hiding.
                if (!isShow) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Without fillAfter the view is drawn back at its layout position once the animation ends,
        // which is why a hide depends on the INVISIBLE set in onAnimationEnd.
        view.startAnimation(animation);
    }

    /**
     * 슬라이드 애니메이션을 설정한다.
     * @param view 대상 뷰
     * @param isShow 보이기 or 감추기
     * @param type 슬라이드 타입
     */
    public void setSlideAnimation(final View view, final boolean isShow, DataDefine.SlideType type, int duration) {
        // Same as the 200 ms overload except for the duration and the vertical signs. Here MOVE_UP
        // shows by rising from height pixels below (e.g. 300 to 0) and hides by moving down to
        // +height. MOVE_DOWN mirrors this.
        TranslateAnimation animation = null;

        if (isShow) {
            switch (type) {
                case MOVE_UP:
                    animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
                    break;

                case MOVE_DOWN:
                    animation = new TranslateAnimation(0, 0, -view.getHeight(), 0);
                    break;

                case MOVE_LEFT:
                    animation = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
                    break;

                case MOVE_RIGHT:
                    animation = new TranslateAnimation(view.getWidth(), 0, 0, 0);
                    break;
            }
        } else {
            switch (type) {
                case MOVE_UP:
                    animation = new TranslateAnimation(0, 0, 0, view.getHeight());
                    break;

                case MOVE_DOWN:
                    animation = new TranslateAnimation(0, 0, 0, -view.getHeight());
                    break;

                case MOVE_LEFT:
                    animation = new TranslateAnimation(0, -view.getWidth(), 0, 0);
                    break;

                case MOVE_RIGHT:
                    animation = new TranslateAnimation(0, view.getWidth(), 0, 0);
                    break;
            }
        }

        // The duration is in milliseconds, as Animation.setDuration takes it.
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (view.getVisibility() != View.VISIBLE) {
                    if (isShow) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isShow) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });

        view.startAnimation(animation);
    }
}
