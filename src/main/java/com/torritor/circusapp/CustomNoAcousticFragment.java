/*
 * Nav menu that stops the host MainActivity's acoustic service while it is started and restarts it
 * with fixed flags on stop.
 */
package com.torritor.circusapp;

import com.pelvalia.menulib.NavMenuFragment;

public class CustomNoAcousticFragment extends NavMenuFragment {

    @Override
    public void onStart() {
        super.onStart();

        //ensure mute
        ((MainActivity) getActivity()).stopAcousticService();

    }

    @Override
    public void onStop() {
        super.onStop();

        //turn ultrasound back on
        ((MainActivity) getActivity()).startAcousticService(false, true, false, false);

    }

}
