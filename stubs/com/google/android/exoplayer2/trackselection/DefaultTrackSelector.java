// Stand-in for ExoPlayer 2.9's DefaultTrackSelector (written from the project's callers):
// Parameters with renderer-disabled flags and one override per renderer; without one a renderer
// plays its first group. Setting parameters selects again.
package com.google.android.exoplayer2.trackselection;

import android.util.Pair;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {

    /** Pins the given tracks of group groupIndex. */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks.clone();
        }
    }

    /** Never changes once built. */
    public static final class Parameters {
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Pair<TrackGroupArray, SelectionOverride>> overrides;

        private Parameters(Set<Integer> disabledRenderers, Map<Integer, Pair<TrackGroupArray, SelectionOverride>> overrides) {
            this.disabledRenderers = new HashSet<>(disabledRenderers);
            this.overrides = new HashMap<>(overrides);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        /** The renderer's override if it was set for exactly these groups, else null. */
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Pair<TrackGroupArray, SelectionOverride> override = overrides.get(rendererIndex);
            // Here the override matches only the same TrackGroupArray instance. ExoPlayer looks it
            // up with equals, so an equal array that was built again still finds it.
            return override != null && override.first == groups ? override.second : null;
        }
    }

    /** Starts from the parameters it was made from. */
    public static final class ParametersBuilder {
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Pair<TrackGroupArray, SelectionOverride>> overrides;

        private ParametersBuilder(Parameters from) {
            disabledRenderers = new HashSet<>(from.disabledRenderers);
            overrides = new HashMap<>(from.overrides);
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            // This replaces any override the renderer had for another group array; ExoPlayer keeps
            // one override per renderer and group array.
            overrides.put(rendererIndex, Pair.create(groups, override));
            return this;
        }

        public Parameters build() { return new Parameters(disabledRenderers, overrides); }
    }

    private Parameters parameters = new Parameters(new HashSet<>(), new HashMap<>());

    /**
     * The factory is ignored; selection here picks whole groups.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() { return parameters; }
    public ParametersBuilder buildUponParameters() { return new ParametersBuilder(parameters); }

    /**
     * This invalidates even when nothing changed; ExoPlayer's selector invalidates only when the
     * parameters differ.
     */
    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
        invalidate();
    }

    @Override
    protected int selectGroup(int rendererIndex, TrackGroupArray trackGroups) {
        if (parameters.getRendererDisabled(rendererIndex) || trackGroups.length == 0) {
            return -1;
        }
        SelectionOverride override = parameters.getSelectionOverride(rendererIndex, trackGroups);
        if (override == null) {
            return 0;
        }
        // An override naming a group the renderer does not have plays nothing on it.
        return override.groupIndex < trackGroups.length ? override.groupIndex : -1;
    }
}
