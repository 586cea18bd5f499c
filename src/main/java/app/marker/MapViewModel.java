package app.marker;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;

import app.data.ParsedQuake;

/**
 * Map state that outlives the map views: the quakes of the last load, keyed by uid, and the
 * loaders of the plate and fault overlays.
 */
public class MapViewModel extends ViewModel {

    public final OverlayLoader plateAdapter = new OverlayLoader();
    public final OverlayLoader faultAdapter = new OverlayLoader();

    /** Replaced as a whole by each load, so readers never see a half-filled array. */
    private volatile SparseArray<ParsedQuake> quakes = new SparseArray<>();

    /** Called from the loader thread with the quakes of a finished load. */
    public void setQuakes(SparseArray<ParsedQuake> loaded) {
        quakes = loaded != null ? loaded : new SparseArray<>();
    }

    public SparseArray<ParsedQuake> getQuakes() {
        return quakes;
    }

    @Override
    protected void onCleared() {
        plateAdapter.shutdown();
        faultAdapter.shutdown();
        quakes = new SparseArray<>();
    }
}
