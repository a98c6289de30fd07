// Stand-in for ExoPlayer 2.9's SubtitleView (written from the project's callers): a plain view that
// keeps the last cues and shows their text at the bottom.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubtitleView extends TextView {
    /** Caption text size at font scale 1. */
    private static final float BASE_TEXT_SIZE_SP = 24f;

    private List<Cue> cues = Collections.emptyList();

    public SubtitleView(Context context) {
        super(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void onCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.<Cue>emptyList() : new ArrayList<>(cues);
        StringBuilder text = new StringBuilder();
        for (Cue cue : this.cues) {
            text.append(text.length() > 0 ? "\n" : "").append(cue.text);
        }
        setText(text);
    }

    /** The colours of the system's caption settings. */
    public void setUserDefaultStyle() {
        CaptioningManager.CaptionStyle style = captioningManager().getUserStyle();
        // Ignores the background, window colour and edge type, which ExoPlayer applies.
        setTextColor(style.foregroundColor);
        setShadowLayer(2, 1, 1, style.edgeColor);
    }

    /** The font scale of the system's caption settings. */
    public void setUserDefaultTextSize() {
        // Uses a fixed sp base; ExoPlayer scales a fraction of the view height.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_TEXT_SIZE_SP * captioningManager().getFontScale());
    }

    private CaptioningManager captioningManager() {
        return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
    }
}
