/*
 * Platform event screen that pauses the host MainActivity's acoustic service while it is visible.
 * Its factories call PlatformEventFragment's matching factory only to borrow its argument Bundle,
 * then attach that Bundle to a new instance of this subclass. onStart stops the service if the
 * activity's acousticOn flag is set. onStop restarts it with fixed flags under the same flag.
 */
package com.torritor.circusapp;

import com.pelvalia.eventslib.PlatformEventFragment;
import com.pelvalia.mobileapilib.models.Asset;

public class CustomPlatformEventFragment extends PlatformEventFragment {

    public static CustomPlatformEventFragment newInstance(String layoutType, String navMenuKey) {
        // The temporary base fragment is never shown; only the arguments it builds are reused.
        PlatformEventFragment fragment = PlatformEventFragment.newInstance(layoutType, navMenuKey);
        CustomPlatformEventFragment customPlatformEventFragment = new CustomPlatformEventFragment();
        customPlatformEventFragment.setArguments(fragment.getArguments());
        return customPlatformEventFragment;

    }

    public static CustomPlatformEventFragment newInstance(String layoutType, String navMenuKey, Asset backgroundAsset, Asset headerAsset) {

        PlatformEventFragment fragment = PlatformEventFragment.newInstance(layoutType, navMenuKey, backgroundAsset, headerAsset);
        CustomPlatformEventFragment customPlatformEventFragment = new CustomPlatformEventFragment();
        customPlatformEventFragment.setArguments(fragment.getArguments());
        return customPlatformEventFragment;

    }

    public static CustomPlatformEventFragment newInstance(String layoutType, String navMenuKey, int columnCount) {
        PlatformEventFragment fragment = PlatformEventFragment.newInstance(layoutType, navMenuKey, columnCount);
        CustomPlatformEventFragment customPlatformEventFragment = new CustomPlatformEventFragment();
        customPlatformEventFragment.setArguments(fragment.getArguments());
        return customPlatformEventFragment;

    }

    public static CustomPlatformEventFragment newInstance(String layoutType, String navMenuKey, int columnCount, Asset backgroundAsset, Asset headerAsset) {

        PlatformEventFragment fragment = PlatformEventFragment.newInstance(layoutType, navMenuKey, columnCount, backgroundAsset, headerAsset);
        CustomPlatformEventFragment customPlatformEventFragment = new CustomPlatformEventFragment();
        customPlatformEventFragment.setArguments(fragment.getArguments());
        return customPlatformEventFragment;

    }

    @Override
    public void onStart() {
        super.onStart();

        //Stop acoustic events if on
        if (((MainActivity)getActivity()).acousticOn ) {
            ((MainActivity)getActivity()).stopAcousticService();}
    }

    @Override
    public void onStop() {
        // The flag is read again at stop time, so the service is restarted only if the activity
        // still reports acoustics on.
        super.onStop();

        //Start acoustic events if on
        if (((MainActivity)getActivity()).acousticOn )
        {
            ((MainActivity)getActivity()).startAcousticService(false,  true, false, false);
        }
    }
}
