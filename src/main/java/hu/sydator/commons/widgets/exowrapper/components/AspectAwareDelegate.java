/*
 * Turns a video aspect ratio and scale type into a measured size for the view it was built with.
 * That view calls measure from its onMeasure, and setAspectRatio asks the view for a new layout
 * pass so that measure runs again with the new values.
 */
package hu.sydator.commons.widgets.exowrapper.components;

import android.view.View;

import hu.sydator.commons.widgets.exowrapper.ExoPlayerView;

/**
 * Holds a video view's aspect ratio and scale type and measures the view to them: FIT_XY fills the
 * space given, FIT_CENTER fits inside it, CENTER_CROP fills it and overflows (the parent crops).
 */
public class AspectAwareDelegate {
    private final View view;
    /** Width / height; 0 while unknown, which fills the space given. */
    private float aspectRatio;
    private ExoPlayerView.ScaleType scaleType = ExoPlayerView.ScaleType.FIT_CENTER;

    public AspectAwareDelegate(View view) {
        this.view = view;
    }

    /** Lays the view out again when either value changes. */
    public void setAspectRatio(float aspectRatio, ExoPlayerView.ScaleType scaleType) {
        // Only a real change requests layout, so repeated calls with the same values cost no
        // layout pass.
        if (this.aspectRatio != aspectRatio || this.scaleType != scaleType) {
            this.aspectRatio = aspectRatio;
            this.scaleType = scaleType;
            view.requestLayout();
        }
    }

    /**
     * The view's size {width, height} for the given measure specs. E.g. 16:9 video in 1000x1000:
     * FIT_XY 1000x1000, FIT_CENTER 1000x563, CENTER_CROP 1778x1000.
     */
    public int[] measure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Returns the spec sizes unchanged, whatever the spec modes, when the ratio is unknown,
        // when either side is zero or when FIT_XY is chosen; the zero check also keeps the
        // division below from dividing by a zero height.
        if (aspectRatio <= 0 || width == 0 || height == 0 || scaleType == ExoPlayerView.ScaleType.FIT_XY) {
            return new int[] {width, height};
        }
        // E.g. 16:9 video in 1000x1000: 1.0 > 1.778 is false, so FIT_CENTER takes the last return,
        // and 1000 / 1.778 = 562.5 rounds to 563.
        boolean wider = (float) width / height > aspectRatio;
        // FIT_CENTER keeps the smaller side of the space, CENTER_CROP the larger.
        if (wider == (scaleType == ExoPlayerView.ScaleType.FIT_CENTER)) {
            return new int[] {Math.round(height * aspectRatio), height};
        }
        return new int[] {width, Math.round(width / aspectRatio)};
    }
}
