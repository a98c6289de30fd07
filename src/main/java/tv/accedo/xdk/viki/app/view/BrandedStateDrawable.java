/*
 * Creates StateListDrawable backgrounds in code that switch between a normal color and a
 * highlighted color. Button shapes are rounded rectangles when a corner radius is given and
 * 64-pixel ovals otherwise. Text view shapes are pill-like rounded rectangles with fixed padding.
 * Callers reach these through the single shared instance.
 */
package tv.accedo.xdk.viki.app.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;

public final class BrandedStateDrawable {

    public static final BrandedStateDrawable INSTANCE = new BrandedStateDrawable();

    /**
     * Sentinel radius that means no radius was given.
     */
    private static final int CORNER_RADIUS_DEFAULT = -1;

    public final StateListDrawable getButtonSelector(int normalColor, int selectedColor, float cornerRadius) {
        return getViewSelector(getButtonDrawable(normalColor, cornerRadius), getButtonDrawable(selectedColor, cornerRadius));
    }

    public final StateListDrawable getButtonSelector(int normalColor, int selectedColor) {
        return getViewSelector(getButtonDrawable(normalColor, CORNER_RADIUS_DEFAULT), getButtonDrawable(selectedColor, CORNER_RADIUS_DEFAULT));
    }

    public final StateListDrawable getTextViewSelector(int normalColor, int selectedColor) {
        return getViewSelector(getTextViewDrawable(normalColor), getTextViewDrawable(selectedColor));
    }

    private BrandedStateDrawable() {}

    private Drawable getButtonDrawable(int color, float radius){
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setTint(color);

        // A radius of 0 still gives a rectangle, with square corners; -1 or any lower value gives
        // the oval.
        if (radius > CORNER_RADIUS_DEFAULT) {
            // RoundRectShape takes an x and a y radius for each of the four corners, hence eight
            // values.
            float[] cornerRadii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
            drawable.setShape(new RoundRectShape(cornerRadii, null, null));
        } else {
            drawable.setShape(new OvalShape());
            // An oval shape has no size of its own, so an intrinsic size of 64 by 64 is set here.
            drawable.setIntrinsicWidth(64);
            drawable.setIntrinsicHeight(64);
        }
        return drawable;
    }

    private StateListDrawable getViewSelector(Drawable defaultDrawable, Drawable focusedDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // States are matched in the order they are added, so selected or focused views get the
        // highlighted drawable before the wildcard is reached. The wildcard must stay last, or it
        // would override both.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, focusedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, defaultDrawable);
        return stateListDrawable;
    }

    private Drawable getTextViewDrawable(int color){
        ShapeDrawable shapeDrawable =  new ShapeDrawable(new RoundRectShape(new float[] { 100, 100, 100, 100, 100, 100, 100, 100 }, null, null));
        shapeDrawable.setTint(color);
        // Padding is left, top, right, bottom, which gives text room inside the pill shape.
        shapeDrawable.setPadding(93,21,93,21);
        return shapeDrawable;
    }
}
