/*
 * Builds a seek bar progress drawable in code from two colors. It stacks a rounded background
 * under a rounded bar that is clipped horizontally from the start edge. A single shared instance
 * is exposed, and the constructor is private.
 */
package tv.accedo.xdk.viki.app.view;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

public class BrandedSeekBarDrawable {

    public static final BrandedSeekBarDrawable INSTANCE = new BrandedSeekBarDrawable();

    private BrandedSeekBarDrawable() {}

    public LayerDrawable getProgressDrawable(int progressColor, int bgColor) {
        Drawable progressFg = getSeekBarProgressDrawable(progressColor);
        GradientDrawable progressBg = getSeekBarBgDrawable(bgColor);
        LayerDrawable seekBarProgress = new LayerDrawable(new Drawable[]{progressBg, progressFg});
        // These layer ids let a ProgressBar find the background layer and the progress layer, and
        // it drives the progress layer through its level.
        seekBarProgress.setId(0, android.R.id.background);
        seekBarProgress.setId(1, android.R.id.progress);
        return seekBarProgress;
    }

    private GradientDrawable getSeekBarBgDrawable(int bgColor){
        GradientDrawable progressBg = new GradientDrawable();
        progressBg.setColor(bgColor);
        progressBg.setCornerRadius(5);
        return progressBg;
    }

    private ClipDrawable getSeekBarProgressDrawable(int progressColor){
        GradientDrawable progressRect = new GradientDrawable();
        progressRect.setShape(GradientDrawable.RECTANGLE);
        progressRect.setCornerRadius(5);
        progressRect.setColor(progressColor);
        // The ClipDrawable shows a share of the bar that depends on its level, anchored at the
        // start so the bar fills from the leading edge.
        return new ClipDrawable(progressRect, Gravity.START, ClipDrawable.HORIZONTAL);
    }
}
