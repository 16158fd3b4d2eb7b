/*
 * Shows the photos of one gallery in a RecyclerView, loading them page by page through
 * PhotoRepository and receiving the results as EventBus events. onCreate registers on the bus and
 * asks for the first page. Each page handler appends its photos to the list shared with the
 * adapter and starts caching each photo's asset; asset responses under ASSET_REQUEST_KEY then
 * refresh the adapter. onCreateView also asks for the gallery record, which decides whether
 * sharing and deleting are allowed, and for the background and column-selector icons; responses
 * are told apart by request key and by a resource id extra. Tapping a photo opens PhotoFragment,
 * and long-pressing it may offer a delete dialog.
 */
package com.pelvalia.gallerylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.Repositories.PhotoRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.DeleteItemResponse;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.mobileapilib.models.Photo;
import com.pelvalia.mobileapilib.models.PhotoGallery;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment showing the photos of a gallery as a paged list or grid.
 */
public class PhotoListFragment extends Fragment
{
    /**
     * Argument keys, plus the extras key under which each column-icon request carries the id of
     * the button it is meant for.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_PHOTO_GALLERY_ID = "gallery-id";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";

    /**
     * OnAssetContentRetrieved routes each response by which of these three keys it carries.
     */
    private static final String ASSET_REQUEST_KEY = "Photo_List_Fragment_AssetRequest";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "Photo_List_Background";
    private static final String FRAGMENT_COL_REQUEST_KEY = "Photo_Column_Background";

    /**
     * Used as the size of every page request and in the offset arithmetic in onLoadMore.
     */
    private static final int PHOTOS_PER_PAGE = 5;

    /**
     * Three columns only when there are no arguments at all. With arguments but no column key,
     * getInt yields 0; configureLayoutMgr then uses a linear list, and no column button is
     * highlighted.
     */
    private int _columnCount = 3;
    private View _listView;
    private RecyclerView _photoListView;
    private ImageButton _col1Btn;
    private ImageButton _col2Btn;
    private ImageButton _col3Btn;
    private String _photoGalleryId;
    /**
     * Stays false until OnPhotoGalleryRetrieved runs. Until then, long-press deletion does nothing
     * and opened photos are not shareable.
     */
    private boolean _isGalleryShareable = false;
    /**
     * The adapter holds this same list object, so every change must happen on the UI thread and
     * needs listUpdated before it is drawn.
     */
    private ArrayList<Photo> _photos = new ArrayList<Photo>();
    private PhotoListItemRecyclerViewAdapter _adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PhotoListFragment() {
    }

    public static PhotoListFragment newInstance(int columnCount, String photoGalleryId) {
        PhotoListFragment fragment = new PhotoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_PHOTO_GALLERY_ID, photoGalleryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            _photoGalleryId = getArguments().getString(ARG_PHOTO_GALLERY_ID);
        }

        if(_photos != null) {
            _photos.clear();
        }
        // Created here rather than in onCreateView, so the adapter exists before any page response
        // arrives and is kept when the view is rebuilt from the back stack.
        _adapter = new PhotoListItemRecyclerViewAdapter(_photos, this);

        // Registered before the first page is asked for, so its answer is not missed.
        EventBus.getDefault().register(this);
        // Kick off first page of photo load
        PhotoRepository.getPageOfPhotosAsync(getContext(), _photoGalleryId, 0, PHOTOS_PER_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _listView = inflater.inflate(R.layout.fragment_photo_list, container, false);
        _photoListView = (RecyclerView) _listView.findViewById(R.id.list);

        // When the view is rebuilt after onStop, the fragment is no longer registered. Registering
        // again only when needed avoids EventBus rejecting a duplicate registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Initiate asynch load of the gallery
        PhotoRepository.getGalleryAsync(getActivity(), _photoGalleryId);

        // Initiate asynch call to retrieve and apply the module background image
        AssetRepository.getAssetContentAsync(getActivity(), MobileAppRepository.getMobileApp().DefaultBackgroundAsset, FRAGMENT_BACKGROUND_REQUEST_KEY, null);

        // The three icon requests share one request key, each with a bundle naming its target
        // button, so a single handler can route every drawable to the right button.
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("photo");

        Bundle extras1 = new Bundle();
        extras1.putInt(RESOURCE_ID_EXTRA, R.id.imageButton);
        Asset columnButtonAsset = config.getSetting("photo_gallery_column_selector_1col_asset").Asset;
        AssetRepository.getAssetContentAsync(getActivity(), columnButtonAsset, FRAGMENT_COL_REQUEST_KEY, extras1);

        Bundle extras2 = new Bundle();
        extras2.putInt(RESOURCE_ID_EXTRA, R.id.imageButton2);
        columnButtonAsset = config.getSetting("photo_gallery_column_selector_2col_asset").Asset;
        AssetRepository.getAssetContentAsync(getActivity(), columnButtonAsset, FRAGMENT_COL_REQUEST_KEY, extras2);

        Bundle extras3 = new Bundle();
        extras3.putInt(RESOURCE_ID_EXTRA, R.id.imageButton3);
        columnButtonAsset = config.getSetting("photo_gallery_column_selector_3col_asset").Asset;
        AssetRepository.getAssetContentAsync(getActivity(), columnButtonAsset, FRAGMENT_COL_REQUEST_KEY, extras3);

        // Each column button sets the count, rebuilds the layout, shows itself at full alpha and
        // dims the other two to half.
        _col1Btn = (ImageButton) _listView.findViewById(R.id.imageButton);
        _col1Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _columnCount = 1;
                configureLayoutMgr();
                _col1Btn.setAlpha(1.0f);
                _col2Btn.setAlpha(0.5f);
                _col3Btn.setAlpha(0.5f);
            }
        });

        _col2Btn = (ImageButton) _listView.findViewById(R.id.imageButton2);
        _col2Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _columnCount = 2;
                configureLayoutMgr();
                _col2Btn.setAlpha(1.0f);
                _col1Btn.setAlpha(0.5f);
                _col3Btn.setAlpha(0.5f);
            }
        });

        _col3Btn = (ImageButton) _listView.findViewById(R.id.imageButton3);
        _col3Btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _columnCount = 3;
                configureLayoutMgr();
                _col3Btn.setAlpha(1.0f);
                _col1Btn.setAlpha(0.5f);
                _col2Btn.setAlpha(0.5f);
            }
        });

        // Highlights the button of the current column count.
        _col1Btn.setAlpha(_columnCount == 1 ? 1.0f : 0.5f);
        _col2Btn.setAlpha(_columnCount == 2 ? 1.0f : 0.5f);
        _col3Btn.setAlpha(_columnCount == 3 ? 1.0f : 0.5f);

        // The layout manager is set before the adapter, since the RecyclerView lays nothing out
        // without one.
        configureLayoutMgr();
        _photoListView.setAdapter(_adapter);

        return (_listView);
    }

    /**
     * Chooses downsampled images for more than one column, a linear manager for a count of 1 or
     * less (0 included), and a grid with that many spans otherwise. For example, a count of 2
     * gives a two-span grid with images downsampled. It also replaces the scroll listener, so only
     * one listener requests pages.
     */
    public void configureLayoutMgr()
    {
        // The adapter reads this flag in onBindViewHolder, so it applies to rows bound after this
        // call.
        _adapter.setUseReducedResolution(_columnCount > 1);

        RecyclerView.LayoutManager photoListLayoutManager = null;
        if(_columnCount <= 1) {
            photoListLayoutManager = new LinearLayoutManager(_photoListView.getContext());
        }
        else {
            photoListLayoutManager = new GridLayoutManager(_photoListView.getContext(), _columnCount);
        }

        _photoListView.setLayoutManager(photoListLayoutManager);
        _photoListView.clearOnScrollListeners();     // Clear previous infinite scroll listeners
        _photoListView.addOnScrollListener(new EndlessRecyclerViewScrollListener(photoListLayoutManager, PHOTOS_PER_PAGE, PHOTOS_PER_PAGE, _photos.size()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Log.d("DEBUG", "Loading photo page: " + page);
                // The offset is page × PHOTOS_PER_PAGE, so page 3 asks for five photos starting at
                // offset 15. The result arrives through OnPageOfPhotosRetrieved.
                PhotoRepository.getPageOfPhotosAsync(getContext(), _photoGalleryId, (page * PHOTOS_PER_PAGE), PHOTOS_PER_PAGE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Replaces whatever the parent container holds with the photo view, shareable exactly when the
     * gallery is. The back stack entry lets Back return to the list, which then runs onCreateView
     * again.
     */
    public void onPhotoSelected(Photo photo)
    {
        // Replace our current fragment in the parent container with the Photo view for the selected photo
        getFragmentManager()
            .beginTransaction()
            .replace(((ViewGroup) _listView.getParent()).getId(), PhotoFragment.newInstance(photo, _isGalleryShareable), "PhotoFragment")
            .addToBackStack("PhotoFragment")
            .commit();
    }

    /**
     * Called by the adapter on a long press. In a gallery that is not shareable, the press is
     * ignored.
     */
    public void onPhotoSelectedToDelete(Photo photo)
    {
        if(_isGalleryShareable) {
            presentDeleteDialog(photo);
        }
    }

    // Runs on the UI thread, where the adapter reads the shared list.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DeletePhotoResponse(DeleteItemResponse response) {
        // Both the status and the id are compared ignoring case. If the dialog has already removed
        // the photo locally, no id matches and nothing changes.
        String status = response.Status;
        if (status.equalsIgnoreCase("com.pelvalia.commlib.SUCCESS")) {
            for(Photo photo : _photos) {
                if(photo.Id.equalsIgnoreCase(response.Id)) {
                    // Removing an element during a for-each loop would make the next iteration
                    // throw, so the loop breaks right after the removal.
                    _photos.remove(photo);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _adapter.listUpdated();
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * With the default thread mode this runs on the posting thread, so every view change is posted
     * to the UI thread.
     */
    @Subscribe
    public void OnAssetContentRetrieved(AssetContentResponse content)
    {
        String requestKey = content.getRequestKey();
        if(requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _photoListView.setBackground(content.getDrawableContent());
                }
            });
        }
        else if(requestKey.equalsIgnoreCase(FRAGMENT_COL_REQUEST_KEY)) {
            // The id is the one attached in onCreateView, for example R.id.imageButton2 for the
            // two-column icon.
            int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            final ImageButton targetBtn = (ImageButton) _listView.findViewById(resourceId);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    targetBtn.setImageDrawable(content.getDrawableContent());
                }
            });
        }
        else if(requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is refreshed once, and only when the cached asset belongs to a
                    // photo still in the list. Responses for deleted photos are ignored.
                    for(Photo photo : _photos) {
                        if(content.isForAsset(photo.Asset)) {
                            _adapter.listUpdated();
                            break;
                        }
                    }
                }
            });
        }
    }

    @Subscribe
    public void OnPageOfPhotosRetrieved(Photo[] newPhotos)
    {
        // Adds pages in arrival order, on the UI thread where the adapter reads the shared list,
        // without refreshing the adapter. Each photo's cache response triggers the refresh instead.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _photos.addAll(Arrays.asList(newPhotos));
            }
        });
        // Cache requests start right away on the posting thread, independently of when the append
        // runs. An empty page starts none, so nothing is refreshed.
        for(Photo photo : newPhotos) {
            AssetRepository.populateAssetContentCacheAsync(getActivity(), photo.Asset, ASSET_REQUEST_KEY, null);
        }
    }

    @Subscribe
    public void OnPhotoGalleryRetrieved(PhotoGallery gallery)
    {
        // Written on the posting thread and read later by the click handlers and onPhotoSelected.
        _isGalleryShareable = gallery.IsUserShareable;

        // Show the delete hint
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tv = (TextView) _listView.findViewById(R.id.deleteTextView);
                if(_isGalleryShareable) {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Title and message come from the "gallery" module settings, with built-in fallbacks. Since
     * the dialog cannot be cancelled, the user must choose YES or NO.
     */
    private void presentDeleteDialog(final Photo photo)
    {
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("gallery");
        String title = config.getStringSettingValue("gallery_screen_permission_prompt_title", "Delete photo?");
        String msg = config.getStringSettingValue("gallery_screen_permission_prompt_message", "Do you want to delete this photo?");

        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton("YES",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Delete this photo from the gallery
                        MobileAPI.deleteDataItem(getActivity(), "photo", photo.Id);
                        _photos.remove(photo);
                        _adapter.listUpdated();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("NO",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // NO only closes the dialog and leaves the list unchanged.
                        dialog.cancel();
                    }
                })
                .setCancelable(false);


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
