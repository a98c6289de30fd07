/*
 * Holds shared constants: time units, button identifiers, content type tags and label words for
 * episode and season subtitles.
 */
package tv.accedo.xdk.viki.app;

public class Constants {
	public static final long MILLISECOND = 1L;
	public static final long SECOND = MILLISECOND * 1000;
	/**
	 * Equals 14400, which matches the four-hour comment only if read as seconds, not in the
	 * millisecond scale that SECOND uses.
	 */
	public static final long AMAZON_TIME_OFFSET = 4 * 60 * 60; //4hours

	public static final String ICON_BACK = "backButton";
	public static final String ICON_PLAY = "playButton";
	public static final String ICON_PAUSE = "pauseButton";
	public static final String ICON_FF = "ffButton";
	public static final String ICON_REW = "rewButton";
	public static final String ICON_AUDIO = "audioButton";
	public static final String ICON_CC = "ccButton";
	public static final String ICON_EPG = "epgButton";
	public static final String ICON_PREV_EPI = "prevEpisodeBtn";
	public static final String ICON_NEXT_EPI = "nextEpisodeBtn";

	public static final String TYPE_SERIES = "TYPE_SERIES";
	public static final String TYPE_MOVIE = "TYPE_MOVIE";

	public static final String SUBTITLE_EPISODE = "Episodio";
	public static final String SUBTITLE_SEASON = "Temporada";
}
