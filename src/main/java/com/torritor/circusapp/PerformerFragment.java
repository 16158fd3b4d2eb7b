/*
 * Renders a performer content page from a serialized ContentPage. In onCreateView each page
 * element is matched to a view whose tag equals the element's key: text elements are written at
 * once, and asset elements are fetched through AssetRepository. Each fetch carries the target
 * view's id in its extras, so the EventBus subscriber can later put the drawable into the right
 * ImageView. The picture views and the unlocked-content view open a MediaViewerFragment in this
 * fragment's container and add it to the back stack. A saved preference decides whether the
 * unlocked content is offered. The autoplay flag passed to newInstance opens the performer video
 * once, from onStart.
 */
package com.torritor.circusapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.ContentPageElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PerformerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PerformerFragment extends Fragment{
    /**
     * These keys separate this fragment's responses from those requested by other fragments
     * listening on the same bus.
     */
    private static final String ASSET_REQUEST_KEY = "PerformerFragment_AssetRequest";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "PerformerFragment_Background";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";


    public static final String CONTENT_PAGE_SHOULD_UNLOCK = "UnlockContent";
    public static final String CONTENT_PAGE_SHOULD_AUTOPLAY = "PlayItNow";

    private static final String SERIALIZED_CONTENT = "serialized-content";

    private View _performerView;
    private ContentPage _contentPage;
    private String _serializedContent;
    private Boolean _playIt;


    public PerformerFragment() {
        // Required empty public constructor
    }

    public static PerformerFragment newInstance(String serializedContent, Boolean playit) {
        PerformerFragment fragment = new PerformerFragment();
        Bundle args = new Bundle();
        args.putString(SERIALIZED_CONTENT, serializedContent);
        // The autoplay flag travels in the arguments so onCreate can read it back; it defaults to
        // false if it is missing.
        args.putBoolean(CONTENT_PAGE_SHOULD_AUTOPLAY, playit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the string is kept here; it is parsed into _contentPage in onCreateView.
        _serializedContent = getArguments().getString(SERIALIZED_CONTENT);
        _playIt = getArguments().getBoolean(CONTENT_PAGE_SHOULD_AUTOPLAY, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _performerView = inflater.inflate(R.layout.fragment_performer, container, false);
        // Registered before any asset request below, so that responses to those requests reach the
        // subscriber.
        EventBus.getDefault().register(this);

        Gson gson = new Gson();
        _contentPage = gson.fromJson(_serializedContent, ContentPage.class);
        // The app-wide default background is requested under its own key; the subscriber applies
        // it to the root view.
        AssetRepository.getAssetContentAsync(getActivity(), MobileAppRepository.getMobileApp().DefaultBackgroundAsset, FRAGMENT_BACKGROUND_REQUEST_KEY, null);
        //Get all the items we need from the elements list.
        for(ContentPageElement element : _contentPage.Elements){
            //Get each of the elements views that are associated with each Asset by using the tag.
            View elementView = _performerView.findViewWithTag(element.ContentElementKey);
            //If the element view is not null, we will process it.
            if(elementView != null){
                //If the Asset is null, that means it is text.
                if(element.Asset == null){
                    ((TextView)elementView).setText(element.Description);
                }
                //If it is not text, that means it is an asset that needs to be retrieved.
                else{
                    //Need to retrieve the asset.
                    //Need to setup the extra tag so we can access it when the retrieve is over.
                    Bundle extras = new Bundle();
                    // The element's view id rides along in the extras, so the response handler can
                    // find the ImageView again. For example, a view with id X produces
                    // ResourceId=X, and findViewById(X) locates it when the content returns.
                    extras.putInt(RESOURCE_ID_EXTRA, elementView.getId());
                    AssetRepository.getAssetContentAsync(getActivity(), element.Asset, ASSET_REQUEST_KEY, extras);
                }
            }
        }
        // Captured for the click listener, where `this` would mean the listener.
        final PerformerFragment fragment = this;

        View.OnClickListener onMediaSelected = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag is the element key, so keys are compared
                // case-insensitively against each element; the first match opens its asset.
                final String contentElementKey = (String)v.getTag();
                for(ContentPageElement element : _contentPage.Elements){
                    if(element.ContentElementKey.equalsIgnoreCase(contentElementKey)){
                        Fragment nextFrag = MediaViewerFragment.newInstance(element.Asset);
                        // The viewer replaces whatever occupies this fragment's parent container.
                        // The back-stack entry lets Back, or the end of a video, return here.
                        fragment.getFragmentManager().beginTransaction().replace(((ViewGroup)_performerView.getParent()).getId(), nextFrag, "PerformerPictureFrag").addToBackStack("PerformerPictureFrag").commit();
                        break;
                    }
                }

            }
        };
        // All three picture views share one listener; it tells them apart only by their tags.
        View pic = _performerView.findViewById(R.id.performerPicture1);
        pic.setOnClickListener(onMediaSelected);
        pic = _performerView.findViewById(R.id.performerPicture2);
        pic.setOnClickListener(onMediaSelected);
        pic = _performerView.findViewById(R.id.performerPicture3);
        pic.setOnClickListener(onMediaSelected);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is stored per page under the page key plus "_ContentUnlocked". A page keyed "A"
        // reads "A_ContentUnlocked". When nothing is stored the result is false, which shows the
        // placeholder.
        Boolean contentUnlocked = prefs.getBoolean(_contentPage.ContentPageKey + "_ContentUnlocked", false);

        View unlockContentPlaceHolder = _performerView.findViewById(R.id.performerUnlockableContentPlaceholder);
        View viewUnlockedContent = _performerView.findViewById(R.id.performerAccessUnlockedContent);

        // Exactly one of the placeholder and the access view is visible at a time.
        if(contentUnlocked){
            unlockContentPlaceHolder.setVisibility(View.GONE);
            viewUnlockedContent.setVisibility(View.VISIBLE);
        }
        else{
            unlockContentPlaceHolder.setVisibility(View.VISIBLE);
            viewUnlockedContent.setVisibility(View.GONE);
        }

        final PerformerFragment thisFrag = this;
        viewUnlockedContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(ContentPageElement element : _contentPage.Elements){
                    // The unlocked content is the element keyed "PerformerVideo". If no element
                    // has that key, the click does nothing.
                    if(element.ContentElementKey.equalsIgnoreCase("PerformerVideo")){
                        Fragment nextFrag = MediaViewerFragment.newInstance(element.Asset);
                        thisFrag.getFragmentManager().beginTransaction().replace(((ViewGroup)_performerView.getParent()).getId(), nextFrag, "PerformerVideoFrag").addToBackStack("PerformerVideoFrag").commit();
                        break;
                    }
                }
            }
        });


        return _performerView;
    }

    @Override
    public void onStart(){
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // onStart runs after onCreateView, so _performerView and _contentPage are already set when
        // autoplay opens the video.
        if(_playIt){
            //Launch the media viewer.
            for(ContentPageElement element : _contentPage.Elements){
                if(element.ContentElementKey.equalsIgnoreCase("PerformerVideo")){
                    Fragment nextFrag = MediaViewerFragment.newInstance(element.Asset);
                    getFragmentManager().beginTransaction().replace(((ViewGroup)_performerView.getParent()).getId(), nextFrag, "PerformerVideoFrag").addToBackStack("PerformerVideoFrag").commit();
                    break;
                }
            }
            // Clearing the flag keeps a return from the viewer, which runs onStart again on this
            // same instance, from opening the video a second time.
            _playIt = false;
        }
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content){
        //Get the key that was the request for retrieval.
        String requestKey = content.getRequestKey();
        //If it is the fragment background, set the background.
        if(requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)){
            // With the default thread mode the handler runs on the posting thread, so the view
            // change is moved to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _performerView.setBackground(content.getDrawableContent());
                }
            });

        }
        //Else if it is one of our asset requests.
        else if(requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)){
            // This reads back the view id stored when the request was made in onCreateView.
            final int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            //Get the image view that needs to be updated.
            final ImageView targetView = (ImageView)_performerView.findViewById(resourceId);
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
