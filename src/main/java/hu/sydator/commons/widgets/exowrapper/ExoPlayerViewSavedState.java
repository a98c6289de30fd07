/*
 * Carries ExoPlayerView.State through the view state parcel alongside the superclass state. The
 * reading constructor must take the fields in exactly the order writeToParcel writes them.
 */
package hu.sydator.commons.widgets.exowrapper;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class ExoPlayerViewSavedState extends View.BaseSavedState {
	//region Creator
	public static final Creator<ExoPlayerViewSavedState> CREATOR
			= new Creator<ExoPlayerViewSavedState>() {
		public ExoPlayerViewSavedState createFromParcel(Parcel in) {
			return new ExoPlayerViewSavedState(in);
		}

		public ExoPlayerViewSavedState[] newArray(int size) {
			return new ExoPlayerViewSavedState[size];
		}
	};
	//endregion

	private ExoPlayerView.State state = new ExoPlayerView.State();

	private ExoPlayerViewSavedState(Parcel in) {
		super(in);

		state.playerPosition = in.readLong();
		state.windowIndex = in.readInt();
		state.selectedAudioTrack = in.readInt();
		state.selectedTextTrack = in.readInt();
		state.playWhenReady = in.readInt() != 0;
		// The enum travels as a Serializable.
		state.scaleType = (ExoPlayerView.ScaleType) in.readSerializable();
		state.mediaSourceFactoryHash = in.readInt();
		state.audioVolume = in.readFloat();
	}

	/**
	 * Keeps the view's State object itself rather than a copy, so writeToParcel writes whatever
	 * values it holds at write time.
	 */
	ExoPlayerViewSavedState(Parcelable state, ExoPlayerView.State savedState) {
		super(state);

		this.state = savedState;
	}

	public ExoPlayerView.State getState() {
		return this.state;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeLong(this.state.playerPosition);
		out.writeInt(this.state.windowIndex);
		out.writeInt(this.state.selectedAudioTrack);
		out.writeInt(this.state.selectedTextTrack);
		out.writeInt(this.state.playWhenReady ? 1 : 0);
		out.writeSerializable(this.state.scaleType);
		out.writeInt(this.state.mediaSourceFactoryHash);
		out.writeFloat(this.state.audioVolume);
	}
}
