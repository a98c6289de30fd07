/*
 * Shows a three-row live channel guide (the channel above, the current one and the one below) and
 * lets controller keys move through the channels. onViewCreated reads the PlayerData argument and
 * wires the views. loadChannels then orders the channel ids and asks the schedule endpoint for a
 * window of channels around the current one. Each schedule reply fills Channel entries and logos
 * on an OkHttp thread and then asks the program endpoint for titles; both replies rebind the rows
 * on the UI thread. The id maps are shared between those threads and the UI thread, and navigation
 * stays off until the first bind.
 */
package tv.accedo.xdk.viki.app;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.accedo.xdk.viki.app.models.LiveChannel;
import tv.accedo.xdk.viki.app.models.PlayerData;
import tv.accedo.xdk.viki.app.utils.GlideUtils;
import tv.accedo.xdk.viki.app.utils.StringUtils;
import tv.accedo.xdk.viki.app.view.BrandedStateDrawable;

public class EpgFragment extends Fragment {

    /**
     * Number of positions kept around the current channel. The first request covers up to six ids
     * before it and five after it, and each key move preloads the id at about this distance.
     */
    private static final int CHANNEL_BUFFER = 6;
    private static final String ARG_PLAYER_DATA = "playerData";
    /**
     * Channel entries keyed by channel id. The schedule callback fills their program fields on a
     * network thread while the UI thread reads them, which is why these maps are concurrent.
     */
    Map<Integer, Channel> channelList = new ConcurrentHashMap<>();
    /**
     * All channel ids sorted by their configured order; positions in this list decide the three
     * rows and the navigation.
     */
    ArrayList<Integer> orderedChannelIds = new ArrayList<>();
    /**
     * Program titles keyed by program id, that is Channel.currentId and nextId, filled by the
     * program request.
     */
    Map<Integer, String> programTitles = new ConcurrentHashMap<>();
    /**
     * Logo URL per channel id. Having an entry here is the test that bindChannels and the key
     * handlers use for a loaded channel.
     */
    Map<Integer, String> channelLogos = new ConcurrentHashMap<>();
    /**
     * False until the first bindChannels and again while the retry screen shows; both key handlers
     * do nothing while it is false.
     */
    boolean canNavigate = false;
    ChannelViewHolder topVH;
    ChannelViewHolder bottomVH;
    CurrentChannelViewHolder currentVH;
    OkHttpClient okHttpClient;
    private final int timeoutSeconds = 60;
    /**
     * Channel ids of the three rows. A value of -1 for top or bottom means there is no neighbour
     * on that side, and that row's containers are hidden.
     */
    private int currentChannelId;
    private int topChannelId;
    private int bottomChannelId;
    private PlayerData playerData;
    private int mHighlightColor;
    private ImageView backButton;

    /**
     * One client per fragment, with 60 second connect, read and write timeouts. A timeout surfaces
     * as a SocketTimeoutException, which is the only failure that shows the retry screen.
     */
    public EpgFragment() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The PlayerData goes into the arguments as a Serializable, so it stays with the fragment and
     * is read back in onViewCreated.
     */
    public static EpgFragment newInstance(PlayerData playerData) {
        EpgFragment fragment = new EpgFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PLAYER_DATA, playerData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_epg, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The argument set by newInstance is required here. videoId must be decimal integer text,
        // because the current channel id is parsed from it.
        playerData = (PlayerData) getArguments().getSerializable(ARG_PLAYER_DATA);
        currentChannelId = Integer.parseInt(playerData.getVideoId());

        // The branded highlight colour is shared by the back button selector, the go button
        // selector and the progress tint.
        mHighlightColor = StringUtils.getHex(playerData.getAssets().getActiveColor());
        int baseColor = ResourcesCompat.getColor(getResources(), R.color.colorPlayerButtonBackground, null);

        //region Back button
        backButton = view.findViewById(R.id.backBtn);
        backButton.setBackground(BrandedStateDrawable.INSTANCE.getButtonSelector(baseColor, mHighlightColor));
        backButton.setImageResource(R.drawable.ic_back);
        backButton.setOnClickListener(v -> {
            // The guard stops a click that arrives after the fragment is detached from calling
            // into a missing activity.
            if (getActivity() != null && isAdded()) {
                requireActivity().onBackPressed();
            }
        });
        //endregion

        topVH = new ChannelViewHolder();
        // Top row views; this row shows only a logo and titles, with no times or progress.
        topVH.nowContainer = view.findViewById(R.id.now_1);
        topVH.nextContainer = view.findViewById(R.id.next_1);
        topVH.logo = view.findViewById(R.id.logo_1);
        topVH.nowTitle = view.findViewById(R.id.now_1_title);
        topVH.nextTitle = view.findViewById(R.id.next_1_title);

        // The middle row adds times, a progress bar and one button. The button either switches
        // playback to this channel or reloads after a failure.
        currentVH = new CurrentChannelViewHolder();

        currentVH.logo = view.findViewById(R.id.logo_2);
        currentVH.nowTitle = view.findViewById(R.id.now_2_title);
        currentVH.nowDuration = view.findViewById(R.id.now_2_time);
        currentVH.nextTitle = view.findViewById(R.id.next_2_title);
        currentVH.nextDuration = view.findViewById(R.id.next_2_time);
        currentVH.button = view.findViewById(R.id.gotoButton);
        currentVH.button.setBackground(
                BrandedStateDrawable.INSTANCE.getButtonSelector(
                        baseColor,
                        mHighlightColor,
                        getResources().getDimension(R.dimen.epg_button_corner_radius)
                )
        );

        currentVH.progressBar = view.findViewById(R.id.currentProgress);
        currentVH.progressBar.setProgressTintList(ColorStateList.valueOf(mHighlightColor));

        bottomVH = new ChannelViewHolder();
        bottomVH.nowContainer = view.findViewById(R.id.now_3);
        bottomVH.nextContainer = view.findViewById(R.id.next_3);
        bottomVH.logo = view.findViewById(R.id.logo_3);
        bottomVH.nowTitle = view.findViewById(R.id.now_3_title);
        bottomVH.nextTitle = view.findViewById(R.id.next_3_title);

        // The holders must be filled before loading starts, since every reply binds onto them.
        loadChannels();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled calls fail with an IOException that is not a timeout, so stopping never shows
        // the retry screen.
        okHttpClient.dispatcher().cancelAll();
    }

    /**
     * Builds the channel order and sends the first request. It returns early, with no request and
     * navigation left off, when the player data, its live channel data, the metadata or the list
     * is missing.
     */
    private void loadChannels() {
        if (
                playerData == null ||
                        playerData.getLiveChannelsData() == null ||
                        playerData.getLiveChannelsData().getMetadata() == null
        ) {
            return;
        }

        List<LiveChannel> data = playerData.getLiveChannelsData().getMetadata().getList();

        if (data == null) {
            return;
        }

        // Sorts the channel ids by each channel's configured order; channels sharing an order keep
        // their list order
        TreeMap<Integer, List<Integer>> order = new TreeMap<>();
        // Each channel is stored before its schedule is known, so its program fields stay at their
        // defaults until a schedule reply arrives. A repeated id replaces the earlier Channel but
        // is listed once per occurrence in the order.
        for (LiveChannel liveChannel : data) {
            Channel channel = new Channel();
            channel.id = liveChannel.getId();
            channel.title = liveChannel.getTitle();
            channel.kalturaVideoId = liveChannel.getEntryId();

            channelList.put(channel.id, channel);
            if (!order.containsKey(liveChannel.getOrder())) {
                order.put(liveChannel.getOrder(), new ArrayList<>());
            }
            order.get(liveChannel.getOrder()).add(channel.id);
        }
        // Example: orders 2, 1, 2 for ids 7, 8, 9 give the list 8, 7, 9.
        orderedChannelIds = new ArrayList<>();
        for (List<Integer> ids : order.values()) {
            orderedChannelIds.addAll(ids);
        }
        // indexOf boxes the int and matches by value; it returns -1 when the current channel is
        // not in the list, which then starts below it.
        int currentChannelIndex = orderedChannelIds.indexOf(currentChannelId);
        // Neighbouring channels shown above and below the current one
        topChannelId = (currentChannelIndex <= 0) ? -1 : orderedChannelIds.get(currentChannelIndex - 1);
        // Example with five ids and the current channel at index 4: top is index 3 and bottom is
        // -1. At index 0, top is -1.
        bottomChannelId = (currentChannelIndex == orderedChannelIds.size() - 1) ? -1 : orderedChannelIds.get(currentChannelIndex + 1);
        // The end of the window is exclusive. With 20 ids and the current at index 3, the request
        // covers indices 0 to 8; at index 15 it covers indices 9 to 19.
        requestScheduleByChannelList(orderedChannelIds.subList(
                Math.max(0, currentChannelIndex - CHANNEL_BUFFER),
                Math.min(orderedChannelIds.size(), currentChannelIndex + CHANNEL_BUFFER)
        ));
    }

    /**
     * Posts a form asking for the listed channels' schedules. On success it takes the current and
     * next program of each channel, then requests their titles. It can run several times at once
     * (the first window plus one preload per key move), and each reply fills entries only for the
     * ids it carries.
     */
    private void requestScheduleByChannelList(@NonNull List<Integer> channelSubList) {
        // start_date is the current time divided by Constants.SECOND. end_date adds hoursAhead
        // times 3600, so 4 hours ahead adds 14400.
        long startDate = System.currentTimeMillis() / Constants.SECOND;
        String payload = "id_perfil=" + playerData.getAuth().getProfileId() +
                "&start_date=" + (startDate) +
                "&end_date=" + (startDate + playerData.getEpgData().getHoursAhead() * 3600) +
                "&channel_list=" + TextUtils.join(",", channelSubList);

        RequestBody body = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), payload);
        Request request = new Request.Builder()
                .url(playerData.getEpgData().getGetScheduleUrl())
                .addHeader("authorization", playerData.getAuth().getToken())
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // Other IOExceptions are only logged and leave the rows as they are.
                if (e instanceof SocketTimeoutException) {
                    if (getActivity() != null && isAdded()) {
                        requireActivity().runOnUiThread(() -> bindRetry());
                    }

                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                // A non-success status closes the response and throws, so nothing is parsed or
                // bound and the retry screen is not shown.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    // If the body, its localTime or its channels field fails to parse, the whole
                    // reply is dropped with no bind and no retry screen.
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    // localTime is the server's clock in the yyyy-MM-dd HH:mm:ss form that
                    // calculateProgressPercentage parses. Progress is measured against this value
                    // rather than the device clock.
                    String localTime = jsonResponse.getString("localTime");

                    List<Integer> programIds = new ArrayList<>();
                    JSONArray channels = jsonResponse.getJSONArray("channels");
                    for (int i = 0; i < channels.length(); i++) {
                        try {
                            JSONObject channel = channels.getJSONObject(i);
                            int channelId = channel.getInt("id");
                            Channel channelModel = channelList.get(channelId);

                            // Only the first date entry is treated as today, and its first program
                            // is taken as the one on air.
                            String todayDate = channel.getJSONArray("dates").getJSONObject(0).getString("date");

                            JSONArray todayPrograms = channel.getJSONArray("dates")
                                    .getJSONObject(0)
                                    .getJSONArray("programs");

                            JSONObject currentData = todayPrograms.getJSONObject(0);
                            channelModel.currentId = currentData.getInt("id");
                            String currentTimeStart = currentData.getString("time");
                            String currentDuration = currentData.getString("duration");
                            channelModel.currentDurationString = buildDurationString(currentTimeStart, currentDuration);
                            channelModel.currentProgress = calculateProgressPercentage(
                                    localTime,
                                    todayDate,
                                    currentTimeStart,
                                    currentDuration
                            );

                            JSONObject nextData;
                            // The next program is today's second program or, when today has only
                            // one, the first program of the following date. A missing second date
                            // throws a JSONException, which drops this channel.
                            if (todayPrograms.length() > 1) {
                                nextData = todayPrograms.getJSONObject(1);
                            } else {
                                // or else use the data from next date
                                nextData = channel.getJSONArray("dates")
                                        .getJSONObject(1)
                                        .getJSONArray("programs")
                                        .getJSONObject(0);
                            }
                            channelModel.nextId = nextData.getInt("id");
                            String upNextTimeStart = nextData.getString("time");
                            String upNextDuration = nextData.getString("duration");
                            channelModel.nextDurationString = buildDurationString(upNextTimeStart, upNextDuration);

                            channelList.put(channelId, channelModel);
                            // The logo marks the channel as loaded, so it is kept only once parsed.
                            channelLogos.put(channelId, channel.getString("image"));

                            // Both program ids of every parsed channel go into one title request
                            // for the batch.
                            programIds.add(channelModel.currentId);
                            programIds.add(channelModel.nextId);
                        } catch (JSONException e) {
                            // This channel stays unloaded; the others of the batch go on.
                            e.printStackTrace();
                        }
                    }
                    // The title request is sent before this bind, so rows may first show empty
                    // titles and fill in when the program reply rebinds.
                    requestProgrammingList(programIds);

                    if (getActivity() != null && isAdded()) {
                        requireActivity().runOnUiThread(() -> bindChannels());
                    }
                } catch (JSONException ignore) {
                }
            }
        });
    }

    /**
     * Fetches full titles for the given program ids into programTitles and rebinds. Failures are
     * only logged, which leaves titles empty in the rows. An empty id list still sends a request,
     * with an empty program field.
     */
    private void requestProgrammingList(List<Integer> programIds) {
        String payload = "id_perfil=" + playerData.getAuth().getProfileId() +
                "&program=" + TextUtils.join(",", programIds);
        RequestBody body = RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), payload);

        Request request = new Request.Builder()
                .url(playerData.getEpgData().getGetProgramUrl())
                .addHeader("authorization", playerData.getAuth().getToken())
                .post(body)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response.body().string());
                    JSONArray programming = jsonResponse.getJSONArray("program");
                    for (int i = 0; i < programming.length(); i++) {
                        JSONObject program = programming.getJSONObject(i);
                        // Titles are keyed by program id, so channels that share a program share
                        // its title.
                        programTitles.put(program.getInt("id"), program.getString("titleFull"));
                    }
                    if (getActivity() != null && isAdded()) {
                        requireActivity().runOnUiThread(() -> bindChannels());
                    }
                } catch (JSONException ignore) {
                }
            }
        });
    }

    /**
     * Redraws all three rows from the maps on the UI thread after each reply and each key move, so
     * it must work with partial data. A row whose logo is not yet stored shows loading text, and a
     * missing title shows as empty.
     */
    private void bindChannels() {
        canNavigate = true;
        // Each side row has three states: no neighbour hides its containers, a loaded channel
        // shows its logo and titles, and anything else shows loading text.
        if (topChannelId == -1) {
            topVH.nowContainer.setVisibility(View.INVISIBLE);
            topVH.nextContainer.setVisibility(View.INVISIBLE);
        } else if (channelLogos.containsKey(topChannelId)) {
            Channel channel = channelList.get(topChannelId);
            topVH.logo.setVisibility(View.VISIBLE);
            GlideUtils.load(
                    requireContext(),
                    channelLogos.get(topChannelId),
                    R.drawable.epg_placeholder,
                    topVH.logo
            );
            String currentTitle = programTitles.containsKey(channel.currentId) ? programTitles.get(channel.currentId) : "";
            String upNextTitle = programTitles.containsKey(channel.nextId) ? programTitles.get(channel.nextId) : "";
            topVH.nowTitle.setText(currentTitle);
            topVH.nextTitle.setText(upNextTitle);
            topVH.nowContainer.setVisibility(View.VISIBLE);
            topVH.nextContainer.setVisibility(View.VISIBLE);
        } else {
            topVH.logo.setVisibility(View.INVISIBLE);
            topVH.nowTitle.setText(R.string.loading);
            topVH.nextTitle.setText(R.string.loading);
        }

        if (channelLogos.containsKey(currentChannelId)) {
            Channel channel = channelList.get(currentChannelId);
            currentVH.logo.setVisibility(View.VISIBLE);
            GlideUtils.load(
                    requireContext(),
                    channelLogos.get(currentChannelId),
                    R.drawable.epg_placeholder,
                    currentVH.logo
            );
            String currentTitle = programTitles.containsKey(channel.currentId) ? programTitles.get(channel.currentId) : "";
            String upNextTitle = programTitles.containsKey(channel.nextId) ? programTitles.get(channel.nextId) : "";
            currentVH.nowTitle.setText(currentTitle);
            currentVH.nowDuration.setText(channel.currentDurationString);
            currentVH.nextTitle.setText(upNextTitle);
            currentVH.nextDuration.setText(channel.nextDurationString);
            currentVH.progressBar.setProgress(channel.currentProgress);
            // The listener captures this Channel, so a click reloads the player with the id, title
            // and video id shown at bind time. It also replaces the reload listener set by
            // bindRetry.
            currentVH.button.setOnClickListener(v -> {
                if (getActivity() != null && isAdded()) {
                    ((MainActivity) requireActivity()).onPlayerReloaded(
                            channel.id,
                            channel.title,
                            channel.kalturaVideoId);
                }
            });
            currentVH.progressBar.setVisibility(View.VISIBLE);
            currentVH.button.setVisibility(View.VISIBLE);
        } else {
            // Until the current channel is loaded, its times are blanked and the progress bar and
            // button are hidden, so the go action cannot fire early.
            currentVH.logo.setVisibility(View.INVISIBLE);
            currentVH.nowTitle.setText(R.string.loading);
            currentVH.nowDuration.setText("");
            currentVH.nextTitle.setText(R.string.loading);
            currentVH.nextDuration.setText("");
            currentVH.progressBar.setVisibility(View.INVISIBLE);
            currentVH.button.setVisibility(View.INVISIBLE);
        }

        if (bottomChannelId == -1) {
            bottomVH.nowContainer.setVisibility(View.INVISIBLE);
            bottomVH.nextContainer.setVisibility(View.INVISIBLE);
        } else if (channelLogos.containsKey(bottomChannelId)) {
            Channel channel = channelList.get(bottomChannelId);
            bottomVH.logo.setVisibility(View.VISIBLE);
            GlideUtils.load(
                    requireContext(),
                    channelLogos.get(bottomChannelId),
                    R.drawable.epg_placeholder,
                    bottomVH.logo
            );

            String currentTitle = programTitles.containsKey(channel.currentId) ? programTitles.get(channel.currentId) : "";
            String upNextTitle = programTitles.containsKey(channel.nextId) ? programTitles.get(channel.nextId) : "";
            bottomVH.nowTitle.setText(currentTitle);
            bottomVH.nextTitle.setText(upNextTitle);
            bottomVH.nowContainer.setVisibility(View.VISIBLE);
            bottomVH.nextContainer.setVisibility(View.VISIBLE);
        } else {
            bottomVH.logo.setVisibility(View.INVISIBLE);
            bottomVH.nowTitle.setText(R.string.loading);
            bottomVH.nextTitle.setText(R.string.loading);
        }
    }

    /**
     * Shows the no-data state after a schedule timeout: side rows hidden, navigation off, and the
     * middle button turned into a focused reload button. A click restores the loading state and
     * reruns loadChannels around the current channel id, so a channel reached by navigation is
     * kept; channelLogos and programTitles are not cleared.
     */
    private void bindRetry() {
        canNavigate = false;

        topVH.nowContainer.setVisibility(View.INVISIBLE);
        topVH.nextContainer.setVisibility(View.INVISIBLE);

        bottomVH.nowContainer.setVisibility(View.INVISIBLE);
        bottomVH.nextContainer.setVisibility(View.INVISIBLE);

        currentVH.nowTitle.setText(R.string.no_data);
        currentVH.nextTitle.setText("");
        // The same button serves as both go and reload, so the click handler switches its text
        // back.
        currentVH.button.setText(R.string.reload);
        currentVH.button.setVisibility(View.VISIBLE);
        currentVH.button.setOnClickListener(v -> {

            topVH.nowContainer.setVisibility(View.VISIBLE);
            topVH.nextContainer.setVisibility(View.VISIBLE);

            bottomVH.nowContainer.setVisibility(View.VISIBLE);
            bottomVH.nextContainer.setVisibility(View.VISIBLE);

            currentVH.button.setVisibility(View.INVISIBLE);
            currentVH.button.setText(R.string.go_button);
            currentVH.nowTitle.setText(R.string.loading);
            currentVH.nextTitle.setText(R.string.loading);

            // loadChannels rebuilds both collections from the player data; clearing them first
            // drops the entries from the earlier load.
            channelList.clear();
            orderedChannelIds.clear();
            loadChannels();
        });
        currentVH.button.requestFocus();
    }

    /**
     * Turns a start time "HH:mm" and a length "H:mm" into a range. Example: start 22:30 with
     * length 01:45 gives "22:30 - 00:15", since only hours and minutes are printed. An unparseable
     * start, or a length without a colon, falls back to the start alone.
     */
    private String buildDurationString(String start, String duration) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            Calendar before = Calendar.getInstance();
            before.setTime(Objects.requireNonNull(sdf.parse(start)));

            String[] length = duration.split(":");

            before.add(Calendar.HOUR, Integer.parseInt(length[0]));
            before.add(Calendar.MINUTE, Integer.parseInt(length[1]));
            return start + " - " + sdf.format(before.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return start;
        }
    }

    /**
     * Returns the percent of the current program already elapsed at the server's localTime.
     * Example: start 10:00 on the given date, length 01:00 and local time 10:15 that day give 15 *
     * 100 / 60 = 25. Integer division truncates, a local time before the start gives a negative
     * value, and a zero length or bad input returns 0 through the catch.
     */
    private int calculateProgressPercentage(
            String localTime,
            String todayDate,
            String currentTimeStart,
            String currentDuration) {
        String start = todayDate + " " + currentTimeStart + ":00";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Calendar today = Calendar.getInstance();
            today.setTime(Objects.requireNonNull(sdf.parse(localTime)));
            long todayMilliSeconds = today.getTimeInMillis();

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(Objects.requireNonNull(sdf.parse(start)));
            long startMilliSeconds = startCal.getTimeInMillis();
            Calendar endCal = (Calendar) startCal.clone();

            String[] length = currentDuration.split(":");

            endCal.add(Calendar.HOUR, Integer.parseInt(length[0]));
            endCal.add(Calendar.MINUTE, Integer.parseInt(length[1]));
            long endMilliSeconds = endCal.getTimeInMillis();

            long percentage = (todayMilliSeconds - startMilliSeconds) * 100 / (endMilliSeconds - startMilliSeconds);
            return (int) percentage;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Per-channel state. currentId and nextId are program ids used as keys into programTitles, and
     * the duration strings and progress are filled from the schedule reply.
     */
    static class Channel implements Serializable {
        int id;
        int currentId;
        int nextId;
        String title;
        String kalturaVideoId;
        String currentDurationString;
        String nextDurationString;
        int currentProgress;
    }

    /**
     * View references for a side row, looked up once in onViewCreated.
     */
    static class ChannelViewHolder {
        View nowContainer;
        View nextContainer;
        ImageView logo;
        TextView nowTitle;
        TextView nextTitle;
    }

    /**
     * Adds the middle row's times, progress bar and action button.
     */
    static class CurrentChannelViewHolder extends ChannelViewHolder {
        TextView nowDuration;
        TextView nextDuration;
        ProgressBar progressBar;
        Button button;
    }

    /**
     * Moves the guide up one channel. Example with the current at index 3: top, current and bottom
     * become indices 1, 2 and 3, and index 0 is requested if its logo is not stored yet. At index
     * 0, or when the current id is not in the list, nothing moves, but the button still gets
     * focus.
     */
    public void onControllerKeyUp() {
        if (!canNavigate) return;
        // indexOf takes an Object, so the int is boxed and compared by value; this is the warning
        // being suppressed.
        @SuppressWarnings("SuspiciousMethodCalls")
        int currentChannelIndex = orderedChannelIds.indexOf(currentChannelId);
        if (currentChannelIndex > 0) {
            topChannelId = (currentChannelIndex == 1) ? -1 : orderedChannelIds.get(currentChannelIndex - 2);
            currentChannelId = orderedChannelIds.get(currentChannelIndex - 1);
            bottomChannelId = orderedChannelIds.get(currentChannelIndex);

            bindChannels();

            int preloadId = orderedChannelIds.get(Math.max(0, currentChannelIndex - CHANNEL_BUFFER));
            if (!channelLogos.containsKey(preloadId)) {
                List<Integer> channelToPreload = new ArrayList<>();
                channelToPreload.add(preloadId);
                requestScheduleByChannelList(channelToPreload);
            }
        }
        currentVH.button.requestFocus();
    }

    /**
     * Moves the guide down one channel. Example with ten ids and the current at index 7: top,
     * current and bottom become 7, 8 and 9, and the preload index is min(9, 13) = 9. With a
     * current id not in the list, the first channel becomes current.
     */
    public void onControllerKeyDown() {
        if (!canNavigate) return;
        @SuppressWarnings("SuspiciousMethodCalls")
        int currentChannelIndex = orderedChannelIds.indexOf(currentChannelId);
        if (currentChannelIndex < orderedChannelIds.size() - 1) {
            // From a current channel that is not in the list, nothing is above the first one.
            topChannelId = (currentChannelIndex == -1) ? -1 : orderedChannelIds.get(currentChannelIndex);
            currentChannelId = orderedChannelIds.get(currentChannelIndex + 1);
            // An old index of size - 2 means the new current channel is the last one, so nothing
            // is below it. With a single id and a current id not in the list, -1 equals size - 2,
            // so the same rule applies.
            bottomChannelId = (currentChannelIndex == orderedChannelIds.size() - 2) ? -1 : orderedChannelIds.get(currentChannelIndex + 2);

            bindChannels();

            // Only one id is preloaded per move: the one at the far edge of the window in the
            // direction of travel.
            int preloadId = orderedChannelIds.get(Math.min(orderedChannelIds.size() - 1, currentChannelIndex + CHANNEL_BUFFER));
            if (!channelLogos.containsKey(preloadId)) {
                List<Integer> channelToPreload = new ArrayList<>();
                channelToPreload.add(preloadId);
                requestScheduleByChannelList(channelToPreload);
            }

        }
        currentVH.button.requestFocus();
    }
}
