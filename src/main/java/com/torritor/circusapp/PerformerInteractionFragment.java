/*
 * Shows a performer interaction page: a background and one image button, both filled with content
 * fetched through AssetRepository. The content page arrives as a string argument and is parsed
 * with Gson in onCreateView. The requests are answered as AssetContentResponse events on the
 * default EventBus, and the subscriber routes each one by its request key. Tapping the button
 * opens the page's "PerformerInteractionVideo" element in a MediaViewerFragment placed on the back
 * stack.
 */
package com.torritor.circusapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.ContentPageElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PerformerInteractionFragment extends Fragment {
    /**
     * This fragment's own request keys; responses with any other key pass through the subscriber
     * without effect.
     */
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "Performer_Interaction_Fragment_Background";
    private static final String ASSET_REQUEST_KEY = "Performer_Interaction_Fragment_AssetRequest";
    private static final String SERIALIZED_CONTENT = "serialized-content";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";


    private View _performerInteractionView;
    private ContentPage _contentPage;
    private String _serializedContent;

    public PerformerInteractionFragment() {
        // Required empty public constructor
    }

    public static PerformerInteractionFragment newInstance(String serializedContent) {
        PerformerInteractionFragment fragment = new PerformerInteractionFragment();
        Bundle args = new Bundle();
        args.putString(SERIALIZED_CONTENT, serializedContent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _serializedContent = getArguments().getString(SERIALIZED_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Inflate the XML.
        _performerInteractionView = inflater.inflate(R.layout.fragment_performer_interaction, container, false);
        // Registration comes before the two requests below, so that their responses reach the
        // subscriber.
        EventBus.getDefault().register(this);

        Gson gson = new Gson();
        _contentPage = gson.fromJson(_serializedContent, ContentPage.class);

        ImageButton performerInteractionButton = (ImageButton)_performerInteractionView.findViewById(R.id.performerInteractionButton);

        //Set the background asset.
        AssetRepository.getAssetContentAsync(getActivity(), MobileAppRepository.getMobileApp().DefaultBackgroundAsset, FRAGMENT_BACKGROUND_REQUEST_KEY, null);
        //Get the interaction button image.
        Bundle extras = new Bundle();
        // The target id is fixed to the interaction button, since the page's own Asset is the
        // button image. ImageButton is an ImageView, so the subscriber's cast holds.
        extras.putInt(RESOURCE_ID_EXTRA, R.id.performerInteractionButton);
        AssetRepository.getAssetContentAsync(getActivity(), _contentPage.Asset, ASSET_REQUEST_KEY, extras);
        // Captured for the click listener, where `this` refers to the listener.
        final PerformerInteractionFragment fragment = this;

        performerInteractionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(ContentPageElement element : _contentPage.Elements){
                    // Only the first element with this key, compared case-insensitively, is
                    // opened; if none matches, the tap does nothing.
                    if(element.ContentElementKey.equalsIgnoreCase("PerformerInteractionVideo")){
                        Fragment nextFrag = MediaViewerFragment.newInstance(element.Asset);
                        // Replacing the parent container and adding to the back stack lets Back,
                        // or the end of the video, return to this page.
                        fragment.getFragmentManager().beginTransaction().replace(((ViewGroup)_performerInteractionView.getParent()).getId(), nextFrag, "PerformerVideoFrag").addToBackStack("PerformerVideoFrag").commit();
                        break;
                    }
                }
            }
        });


        return _performerInteractionView;
    }

    @Override
    public void onStart(){
        super.onStart();
        // onCreateView has already registered on first display, and EventBus throws on a duplicate
        // registration, so this only re-registers after onStop.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop(){
        // While stopped the fragment receives no responses, so a request that finishes then never
        // reaches its views.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content){
        String requestKey = content.getRequestKey();
        if(requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)){
            // Under the default thread mode this runs on the posting thread, so the background is
            // set on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _performerInteractionView.setBackground(content.getDrawableContent());
                }
            });

        }
        //Else if it is one of our asset requests.
        else if(requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)){
            // This recovers the button id stored in the request's extras.
            final int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            //Get the image view that needs to be updated.
            final ImageView targetView = (ImageView)_performerInteractionView.findViewById(resourceId);
            //If the image view is not null, update the image.
            if(targetView != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        targetView.setImageDrawable(content.getDrawableContent());
                    }
                });
            }
        }

    }
}
