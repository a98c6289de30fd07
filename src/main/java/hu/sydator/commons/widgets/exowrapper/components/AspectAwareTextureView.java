/*
 * Gives a TextureView the delegate's sizing. The delegate holds this view, so a ratio or scale
 * change lays it out again and onMeasure applies the computed size.
 */
package hu.sydator.commons.widgets.exowrapper.components;

import android.content.Context;
import android.view.TextureView;

/**
 * A TextureView that measures itself to the aspect ratio and scale type of its delegate.
 */
public class AspectAwareTextureView extends TextureView {
    private final AspectAwareDelegate aspectAwareDelegate = new AspectAwareDelegate(this);

    public AspectAwareTextureView(Context context) {
        super(context);
    }

    public AspectAwareDelegate getAspectAwareDelegate() {
        return aspectAwareDelegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The delegate's result is used in place of super.onMeasure.
        int[] size = aspectAwareDelegate.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
