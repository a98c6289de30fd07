// Stand-in for the Kaltura SDK's KalturaOvpPlayer, written from MainActivity's callers: initialize
// (partner id and server URL) and create. The platform's part is played by a JSON catalogue,
// {"<entry id>": {"durationMs": ..., "audio": ["es", ...], "text": ["en", ...], "live": false}},
// read from the file that the system property kaltura.catalogue names
// (default stubs/kaltura-catalogue.json, relative to the working directory).
package com.kaltura.tvplayer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KalturaOvpPlayer extends KalturaPlayer {
    private static final Map<Integer, String> servers = new HashMap<>();

    private KalturaOvpPlayer(Context context, PlayerInitOptions options) {
        super(context, options);
    }

    public static void initialize(Context context, Integer partnerId, String serverUrl) {
        servers.put(partnerId, serverUrl);
    }

    public static KalturaOvpPlayer create(Context context, PlayerInitOptions options) {
        return new KalturaOvpPlayer(context, options);
    }

    @Override
    protected MediaEntry fetchEntry(String entryId) throws Exception {
        if (!servers.containsKey(options.partnerId)) {
            throw new IllegalStateException("partner " + options.partnerId + " not initialized");
        }
        String path = System.getProperty("kaltura.catalogue", "stubs/kaltura-catalogue.json");
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONObject e = entryId == null ? null : catalogue.optJSONObject(entryId);
        if (e == null) {
            throw new Exception("entry " + entryId + " not found at " + servers.get(options.partnerId));
        }
        return new MediaEntry(entryId, e.getLong("durationMs"), e.optBoolean("live"),
                strings(e.optJSONArray("audio")), strings(e.optJSONArray("text")));
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
        return list;
    }
}
