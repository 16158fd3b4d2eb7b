/*
 * Shows a platform event registration's QR code under a header image. The caller must set the
 * public platformEventRegistration field before onCreateView, which reads its
 * PelvaliaEventPlatformRegCode. onCreateView stores that code in default shared preferences and
 * then requests the header asset and the code's external media. Both results return over EventBus
 * to onAssetContentAvailable and onExternalMediaAvailable, which set their ImageViews on the UI
 * thread. The fragment registers on the bus in onCreateView and in onStart (only if not yet
 * registered), and unregisters in onStop.
 */
package com.pelvalia.eventslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.ExternalMediaRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.ExternalMediaContentResponse;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.PlatformEventRegistration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A {@link Fragment} showing the QR code of a platform event registration.
 */
public class PlatformEventQRCodeFragment extends Fragment {

    /**
     * Tags the header-image request, so that onAssetContentAvailable can pick out its reply among
     * all asset responses.
     */
    private static final String HEADER_ASSET_REQUEST_KEY              = "PlatformEventQRCodeFragment_HeaderAsset";
    /**
     * Must be non-null before onCreateView runs, because its registration code is read there and
     * in onExternalMediaAvailable.
     */
    public PlatformEventRegistration platformEventRegistration;
    private View _thisView;

    public PlatformEventQRCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)){ EventBus.getDefault().register(this); }
    }

    @Override
    public void onStop() {
        // After this, the next onStart registers the fragment again through its isRegistered
        // check.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered before the requests below are sent, so their responses cannot be posted
        // before this fragment subscribes. The later onStart then skips a second registration.
        EventBus.getDefault().register(this);
        _thisView = inflater.inflate(R.layout.fragment_platform_event_qrcode, container, false);

        Asset headerAsset = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("platformEvent")
                .getSetting("my_event_reg_detail_screen_header_asset").Asset;
        AssetRepository.getAssetContentAsync(getActivity(), headerAsset, HEADER_ASSET_REQUEST_KEY, null);

//Get Reg ID to compare with cached value (stored in shared preferences)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Null when no code has been stored yet.
        String sharedPreferenceQRCodeReg = prefs.getString("PlatformEventRegistrationQRCodeURL", null);

// If there is no cached value, or another registration's, store the current registration code
        if(sharedPreferenceQRCodeReg == null || !sharedPreferenceQRCodeReg.equals(platformEventRegistration.PelvaliaEventPlatformRegCode)) {
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // re-read below already returns the new code.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PlatformEventRegistrationQRCodeURL", platformEventRegistration.PelvaliaEventPlatformRegCode);
            editor.apply();
            sharedPreferenceQRCodeReg = prefs.getString("PlatformEventRegistrationQRCodeURL", null);
        }

        // The cached code now equals this registration's code, so its QR media is requested.
        if(sharedPreferenceQRCodeReg!=null && sharedPreferenceQRCodeReg.equals(platformEventRegistration.PelvaliaEventPlatformRegCode)) {
            // The registration code is passed as the media identifier, and
            // onExternalMediaAvailable matches replies against the same code.
            ExternalMediaRepository.getExternalMediaAsync(getActivity(), platformEventRegistration.PelvaliaEventPlatformRegCode, null);
        }

        return _thisView;
    }

    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content){

        //Update the ui components when asset content arrives (based on requestKey)
        switch (content.getRequestKey()) {
            // Any other request key is ignored.
            case HEADER_ASSET_REQUEST_KEY: {

                //Must reload ui components on UI Thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on the UI thread because views may only be changed there.
                        ImageView qrCodeHeaderImgVw = (ImageView)_thisView.findViewById(R.id.platformEventQrCodeHeaderImageView);
                        qrCodeHeaderImgVw.setImageDrawable(content.getDrawableContent());

                    }
                });
                break;
            }
        }
    }

    /**
     * Media replies for other identifiers are ignored; only a reply whose URL equals this
     * registration's code fills the QR image.
     */
    @Subscribe
    public void onExternalMediaAvailable(final ExternalMediaContentResponse content){

        // The view is captured in a final local so the Runnable uses the view that existed when
        // the event arrived, and skips the update when that view is null.
        final View view = _thisView;

        //Update the ui components when the QR code media for this registration arrives
        if (content != null && content.getExternalMediaUrl().equals(platformEventRegistration.PelvaliaEventPlatformRegCode)) {

            //Must reload ui components on UI Thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {

                        ImageView qrCodeForScanImgVw = (ImageView)view.findViewById(R.id.platformEventQrCodeForScanImageView);
                        qrCodeForScanImgVw.setImageDrawable(content.getDrawableContent());

                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

}
