/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API (Play
 * services), which does not run under Robolectric. A support-library fragment (also usable as a
 * <fragment> in a layout) whose view is a MapSurface; getMapAsync hands its GoogleMap to the callback on
 * the main looper once the view exists (MapHolder).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final MapHolder holder = new MapHolder();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return holder.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        holder.destroyView();
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
