package media.track;

import com.google.android.exoplayer2.RendererConfiguration;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.util.Util;

/**
 * Bundles the per-renderer configs and track selections with the tracks info and manifest they
 * were chosen for; both arrays are indexed by renderer.
 */
public final class SelectionResult {

    public final RendererConfiguration[] renderers;
    public final TrackSelection[] trackSelections;
    public final Tracks timeline;

    
    public final Object manifest;
    public final int rendererCount;

    public SelectionResult(
             RendererConfiguration[] renderers,
             TrackSelection[] trackSelections,
             Tracks timeline,
             Object manifest) {
        this.renderers = renderers;
        // The selections array is cloned so later writes to the caller's array do not change this
        // result; the renderers array is kept as passed.
        this.trackSelections = trackSelections.clone();
        this.timeline = timeline;
        this.manifest = manifest;
        rendererCount = renderers.length;
    }

    /**
     * Two results are equivalent only if they have the same renderer count and every index passes
     * isRendererEquivalent; a null other is never equivalent.
     */
    public boolean isEquivalentTo(SelectionResult other) {
        if (other == null || other.trackSelections.length != trackSelections.length) {
            return false;
        }
        for (int i = 0; i < trackSelections.length; i++) {
            if (!isRendererEquivalent(other, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the renderer of this result is equivalent to {@code other} for the renderer of
     * the given {@code index}.
     * <p>
     * This method only returns {@code true} if both results have the same renderer enabled, the same
     * configuration, and {@link TrackSelection}s for the specified index.
     */
    public boolean isRendererEquivalent(SelectionResult other, int index) {
        if (other == null) {
            return false;
        }
        return Util.areEqual(renderers[index], other.renderers[index])
                && Util.areEqual(trackSelections[index], other.trackSelections[index]);
    }

    /**
     * Returns whether the renderer for a given index is enabled in this result.
     *
     * @param index The renderer index.
     * @return Whether the renderer for a given index is enabled.
     */
    public boolean isRendererEnabled(int index) {
        // A null config at an index marks that renderer as disabled.
        return renderers[index] != null;
    }
}
