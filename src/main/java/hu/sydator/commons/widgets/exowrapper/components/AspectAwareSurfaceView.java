/*
 * Gives a SurfaceView the delegate's sizing. The delegate is built with this view, so its
 * setAspectRatio requests layout here and onMeasure reports the size it computes.
 */
package hu.sydator.commons.widgets.exowrapper.components;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView that measures itself to the aspect ratio and scale type of its delegate.
 */
public class AspectAwareSurfaceView extends SurfaceView {
    private final AspectAwareDelegate aspectAwareDelegate = new AspectAwareDelegate(this);

    public AspectAwareSurfaceView(Context context) {
        super(context);
    }

    public AspectAwareDelegate getAspectAwareDelegate() {
        return aspectAwareDelegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The delegate's size replaces default measuring, so super.onMeasure is not called.
        int[] size = aspectAwareDelegate.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
