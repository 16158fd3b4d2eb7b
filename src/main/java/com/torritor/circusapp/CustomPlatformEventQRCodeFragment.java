/*
 * Same as the platform event screen but for QR codes: while started, it stops the host
 * MainActivity's acoustic service if acousticOn is set, and restarts it on stop.
 */
package com.torritor.circusapp;

import com.pelvalia.eventslib.PlatformEventQRCodeFragment;

public class CustomPlatformEventQRCodeFragment extends PlatformEventQRCodeFragment {

    @Override
    public void onStart() {
        super.onStart();
        //Stop acoustic events if on
        if (((MainActivity)getActivity()).acousticOn ) {
            ((MainActivity)getActivity()).stopAcousticService();}
    }

    @Override
    public void onStop() {
        super.onStop();

        //Start acoustic events if on
        if (((MainActivity)getActivity()).acousticOn )
        {
            ((MainActivity)getActivity()).startAcousticService(false, true, false, false);
        }
    }

}
