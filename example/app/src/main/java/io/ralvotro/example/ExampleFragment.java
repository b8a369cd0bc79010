/*
 * Fragment whose whole view is a bare TextView. The TextView gets the hosting activity as its
 * context and has no text set. MainActivity adds it to the view with id 1.
 */
package io.ralvotro.example;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ExampleFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(getActivity());
    }
}
