/*
 * Shows track choices for the player's settings panel in a RecyclerView, one text row per
 * TrackItem. onCreateViewHolder inflates a row, and its holder attaches the click handler once.
 * onBindViewHolder fills in the track name, sets the branded background and focuses the row at the
 * stored selection index. A click stores that row's adapter position as the new selection and
 * passes its TrackItem to the listener given at construction. The list is kept by reference, so
 * changing it elsewhere changes what the adapter shows.
 */
package tv.accedo.xdk.viki.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.accedo.xdk.viki.app.view.BrandedStateDrawable;

public class PlayerSettingsAdapter extends RecyclerView.Adapter<PlayerSettingsAdapter.PlayerSettingsViewHolder>{

    private final List<TrackItem> mTrackItems;
    /**
     * Index of the row that gets focus when bound. The constructor overwrites this initializer,
     * and a click replaces it. A new value takes effect only when that position is next bound.
     */
    private int mSelectionIdx = 0;
    private final int mBackgroundColor;
    private final int mHighlightColor;
    private final OnItemClickListener mClickListener;

    public PlayerSettingsAdapter(List<TrackItem> trackItems,
                                 int selectionIdx,
                                 int bgColor,
                                 int highlightColor,
                                 OnItemClickListener onItemClickListener) {
        super();
        this.mTrackItems = trackItems;
        this.mSelectionIdx = selectionIdx;
        this.mBackgroundColor = bgColor;
        this.mHighlightColor = highlightColor;
        this.mClickListener = onItemClickListener;
    }

    @Override
    public PlayerSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.recycle_item_player_settings,
                parent,
                false
        );
        return new PlayerSettingsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlayerSettingsViewHolder holder, int position) {
        // Focus is requested only when the selected position is bound, so focus starts on the
        // current choice when the list appears.
        if (position == mSelectionIdx) {
            holder.getTextView().requestFocus();
        }

        holder.getTextView().setText(mTrackItems.get(position).getTrackName());
        // Every bind sets the background again from the two colors given at construction, so
        // recycled rows get the same styling.
        holder.getTextView().setBackground(BrandedStateDrawable.INSTANCE.getTextViewSelector(
                mBackgroundColor,
                mHighlightColor
        ));
    }

    @Override
    public int getItemCount() {
        return mTrackItems.size();
    }

    public class PlayerSettingsViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public PlayerSettingsViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.settingName);
            // The handler reads getAdapterPosition at click time, not at bind time, so it follows
            // the holder through recycling.
            this.textView.setOnClickListener(v -> {
                mSelectionIdx = getAdapterPosition();
                mClickListener.onItemClick(mTrackItems.get(getAdapterPosition()));
            });
        }

        public TextView getTextView() {
            return textView;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TrackItem trackItem);
    }
}
