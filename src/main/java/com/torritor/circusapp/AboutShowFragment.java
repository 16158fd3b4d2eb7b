/*
 * Shows a show-description page built from a ContentPage that arrives as JSON in the fragment
 * arguments and is parsed in onCreate. onCreateView fills the description text and keeps the
 * performers link. For each page element that has a view tagged with its key, it starts an asset
 * request that carries that view's id. OnAssetContentRetrieved receives each reply on the EventBus
 * and puts the drawable on the matching view. Two buttons replace this fragment in its parent
 * container with a video viewer or a performer menu and push it onto the back stack. The fragment
 * stays registered on the bus from onCreateView or onStart until onStop.
 */
package com.torritor.circusapp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.ContentPage;
import com.pelvalia.mobileapilib.models.ContentPageElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AboutShowFragment extends Fragment {

    private static final String PAGE_BACKGROUND_IMAGE = "Background_Image";
    /**
     * Key of the element whose Description fills the description TextView; it is matched
     * case-insensitively.
     */
    private static final String PAGE_DESCRIPTION_TEXT = "Show_Description_Text";
    /**
     * Key of the element whose LinkUrl is kept for the "Meet the Performers" button.
     */
    private static final String KEY_PERFORMERS_LINK = "Clickable_Image_To_Performers" ;

    /**
     * Bundle key that carries the target view's id into an asset request and back out in its
     * AssetContentResponse.
     */
    private static final String RESOURCE_ID_EXTRA = "ResourceId";
    /**
     * Arguments key under which newInstance stores the page as JSON.
     */
    private static final String ARG_SERIALIZED_PAGE = "serializedPage";

    //Asynchronous request keys
    private static final String ASSET_REQUEST_KEY =  "AboutShowFragment_AssetRequest" ;

    private View _aboutShowSelectionView;
    /**
     * Parsed in onCreate from the arguments that newInstance sets; onCreateView and the video
     * button iterate its Elements.
     */
    private ContentPage _currentPage;
    /**
     * Stays null until an element with KEY_PERFORMERS_LINK is found, and the performers button
     * does nothing while it is null.
     */
    private String _linkToPerformers;

    /**
     * Keeps the page in the arguments Bundle rather than a field, so it is still there when
     * Android re-creates the fragment and onCreate parses it again.
     */
    public static AboutShowFragment newInstance(String serializedPage) {
        AboutShowFragment fragment = new AboutShowFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIALIZED_PAGE, serializedPage);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Gson gson = new Gson();
            _currentPage = gson.fromJson(getArguments().getString(ARG_SERIALIZED_PAGE), ContentPage.class);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _aboutShowSelectionView = inflater.inflate(R.layout.fragment_about_show, container, false);
        Typeface arvoBoldTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arvo-Bold.ttf");

        TextView descriptionText = (TextView)_aboutShowSelectionView.findViewById(R.id.Show_Description_Text);
        descriptionText.setTypeface(arvoBoldTypeFace);

        // Registering before the asset requests below are started lets their replies reach
        // OnAssetContentRetrieved; the isRegistered check in onStart prevents a second
        // registration, which EventBus rejects.
        EventBus.getDefault().register(this);

        //Load page elements
        for (ContentPageElement element : _currentPage.Elements) {

            // Views are matched by tag equal to the element key, so an element with no tagged view
            // in the layout gets no asset request.
            View elementView = _aboutShowSelectionView.findViewWithTag(element.ContentElementKey);

            if (element.ContentElementKey.equalsIgnoreCase(PAGE_DESCRIPTION_TEXT)) {
                descriptionText.setText(element.Description);
            }

            if (element.ContentElementKey.equalsIgnoreCase(KEY_PERFORMERS_LINK)) {
                _linkToPerformers = element.LinkUrl;
            }

            // For example, an element keyed Background_Image whose view has id X sends X in the
            // extras, and the reply is later routed back to view X.
            if (elementView != null) {
                //Asynchronously load image assets as needed and add them to the current view
                Bundle itemExtras = new Bundle();
                itemExtras.putInt(RESOURCE_ID_EXTRA, elementView.getId());
                // The reply comes back as an AssetContentResponse with ASSET_REQUEST_KEY, which is
                // handled in OnAssetContentRetrieved.
                AssetRepository.getAssetContentAsync(getActivity(), element.Asset, ASSET_REQUEST_KEY, itemExtras);
            }
        }

        //Setup click handler for "play video" button
        View playMovieButton = _aboutShowSelectionView.findViewById(R.id.Clickable_Image_To_Play_Video);

        // Captured because, inside the anonymous listeners, "this" refers to the listener and not
        // to the fragment.
        final AboutShowFragment fragment = this;
        playMovieButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                for (ContentPageElement element : _currentPage.Elements) {
                    // Only the first element keyed Selected_Show_Video that has an asset is
                    // played; if there is none, the click does nothing.
                    if (element.ContentElementKey.equalsIgnoreCase("Selected_Show_Video") && element.Asset != null) {

                        // Launch MediaViewer Fragment
                        Fragment nextFrag= MediaViewerFragment.newInstance(element.Asset);
                        // Replaces whatever fills the container that holds this fragment's view;
                        // the back-stack entry lets Back return here.
                        fragment.getFragmentManager().beginTransaction()
                                .replace(((ViewGroup)_aboutShowSelectionView.getParent()).getId(), nextFrag, "PerformerVideoFrag")
                                .addToBackStack("AboutShowFragment")
                                .commit();

                        break;
                    }
                }
            }
        });

        //Setup click handler for "Meet the Performers" button
        View meetThePerformers = _aboutShowSelectionView.findViewById(R.id.Clickable_Image_To_Performers);
        meetThePerformers.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (_linkToPerformers !=null) {
                    // Launch Nav Menu Fragment
                    NavMenuFragment frag = NavMenuFragment.newInstance("menu-type-content-gallery", _linkToPerformers);
                    fragment.getFragmentManager().beginTransaction()
                            .replace(((ViewGroup) _aboutShowSelectionView.getParent()).getId(), frag, "PerformerGalleryFrag")
                            .addToBackStack("PerformerGalleryFrag")
                            .commit();
                }

            }
        });

        return _aboutShowSelectionView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onCreateView may already have registered this instance, so registering only when absent
        // avoids a double registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onStop()
    {
        // While stopped, the fragment receives no asset replies, so any that arrive in that time
        // are not applied.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void OnAssetContentRetrieved(AssetContentResponse content) {
        // Replies for other screens come over the same bus, so only those tagged with this
        // fragment's key are handled.
        if (content.getRequestKey().equalsIgnoreCase(ASSET_REQUEST_KEY))
        {
            int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            // The view id travels in the request extras, so this looks the view up in the inflated
            // layout.
            final View targetView = _aboutShowSelectionView.findViewById(resourceId);

            if (targetView !=null) {

                //Write to UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ImageViews get the drawable as their image content; any other view gets
                        // it as its background.
                        if (targetView instanceof ImageView)
                            ((ImageView) targetView).setImageDrawable(content.getDrawableContent());
                        else {
                            targetView.setBackground(content.getDrawableContent());
                        }


                    }
                });
            }
        }
    }

}
