/*
 * Shows a fixed poll summary screen by inflating its layout; it takes no arguments and holds no
 * state, so the empty constructor suffices for the framework to recreate it.
 */
package com.torritor.circusapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * {@link Fragment} subclass.
 */
public class PollResponseSummaryFragment extends Fragment {

    public PollResponseSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poll_response_summary_fragment, container, false);
    }
}
