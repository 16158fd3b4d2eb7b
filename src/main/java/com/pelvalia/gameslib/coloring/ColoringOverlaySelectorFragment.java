package com.pelvalia.gameslib.coloring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameActivity;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ColoringOverlaySelectorFragment class
 * This is the pre-game consisting of the header and menu with ColoringBook overlays
 * <p>
 * Use the {@link ColoringOverlaySelectorFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ColoringOverlaySelectorFragment extends Fragment
        implements ColoringOverlayRecyclerViewAdapter.OnColoringPageSelectedListener {

    /**
     * Key sent with the header asset request; OnAssetContentRetrieved only acts on responses
     * carrying this key.
     */
    private static final String HEADER_ASSET_REQUEST_KEY = "coloring_book_overlay_select_screen_header";

    /**
     * Sent as user data on every entity-asset request; the receiver adds an overlay only when the
     * broadcast carries this tag back (case-insensitive), so other requesters' assets stay out of
     * the list.
     */
    private static final String MY_USER_DATA_ID = "ColoringActivity";
    private View _currentView;

    // Used for Overlay Selector Recycler View
    private ColoringOverlayRecyclerViewAdapter adapter;
    private ArrayList<ColoringOverlayItem> itemList = new ArrayList<>();

    /**
     * Required public constructor
     */
    public ColoringOverlaySelectorFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ColoringOverlaySelectorFragment.
     */
    static public ColoringOverlaySelectorFragment newInstance() {
        return new ColoringOverlaySelectorFragment();
    }

    /**
     * Handles inflating the layout for this fragment
     *
     * @param inflater           the layout inflater
     * @param container          the container to inflate into
     * @param savedInstanceState the saved instance state
     * @return the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _currentView = inflater.inflate(R.layout.fragment_coloring_overlay_selector, container, false);
        // Registered before the header request below so its response can reach this subscriber;
        // onStart checks isRegistered because EventBus rejects a second registration of the same
        // object.
        EventBus.getDefault().register(this);

        // Load header images.
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("learnAndEarnColoring");
        Asset headerAsset = config.getSetting("coloring_book_overlay_select_screen_header_asset").Asset;
        AssetRepository.getAssetContentAsync(getActivity(),
                headerAsset, HEADER_ASSET_REQUEST_KEY, null);

        // Load coloring book images list
        itemList.clear();

        // Coloring book overlay selector screen - load buttons from API. The receiver listens
        // from before the request, as a fast reply would otherwise be lost.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelvalia.commlib.NOTIFICATION"));
        MobileAPI.getDataItem(getActivity(), "OverlayGallery", "CircusColoringBook", true);

        // The receiver appends to itemList and then notifies this adapter, so the grid fills in as
        // each overlay asset arrives.
        adapter = new ColoringOverlayRecyclerViewAdapter(itemList, this);

        // Two selects the grid layout; a value of 1 or less would switch to a single-column linear
        // list.
        int mColumnCount = 2;

        // Set the adapter
        View _list = _currentView.findViewById(R.id.list);
        // If the list view is not a RecyclerView, no adapter is attached and received overlays are
        // never shown.
        if (_list instanceof RecyclerView) {
            Context context = _list.getContext();
            RecyclerView recyclerView = (RecyclerView) _list;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(adapter);
        }

        return _currentView;
    }

    /**
     * Communication receiver
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String command = intent.getStringExtra("com.pelvalia.commlib.command");
            String result = intent.getStringExtra("com.pelvalia.commlib.result");
            String data = intent.getStringExtra("com.pelvalia.commlib.data");
            String userData = intent.getStringExtra("com.pelvalia.commlib.userdata");

            // Two-stage load: the gallery reply lists items, each item with an Id triggers an
            // entity-asset request, and each of those replies later adds one overlay.
            if ("com.pelvalia.commlib.action.GETDATAITEM".equals(command)) {
                if ("com.pelvalia.commlib.SUCCESS".equals(result)) {

                    // Download asset for button image
                    try {
                        JSONObject dataJson = new JSONObject(data);
                        JSONArray items = dataJson.getJSONArray("Items");

                        // Items without an Id are skipped; an empty Items array requests nothing.
                        for (int count = 0; count < items.length(); ++count) {
                            JSONObject item = items.getJSONObject(count);
                            if (item.has("Id"))
                                MobileAPI.getMobileAppModuleEntityAsset(context, "overlay", item.getString("Id"), MY_USER_DATA_ID);
                        }
                    } catch (Exception e) {
                        // A parse failure stops the loop, but asset requests already sent still
                        // complete and are added.
                        Log.d("DEBUG", "Failed to unpack coloring book overlay.");
                    }
                }

            } else if ("com.pelvalia.commlib.action.GETMOBILEAPPMODULEENTITYASSET".equals(command)) {

                if ("com.pelvalia.commlib.SUCCESS".equals(result)) {
                    if (userData != null && userData.equalsIgnoreCase(MY_USER_DATA_ID)) {

                        // On a successful entity-asset reply, the data extra holds the overlay
                        // image filename.
                        String filename = data;
                        // Ids follow arrival order: with two overlays already listed, the next one
                        // gets "2".
                        ColoringOverlayItem coloringPage = new ColoringOverlayItem(Integer.toString(itemList.size()), filename);

                        itemList.add(coloringPage);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this); // Start listening for the webservice event
        }
    }

    @Override
    public void onStop() {
        // Unregistered here and re-registered in onStart, so header responses are only handled
        // while started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Opens the coloring workspace for the selected overlay.
     */
    @Override
    public void onColoringPageSelected(Uri uri) {
        GameActivity gameActivity = (GameActivity) getActivity();
        // Only the path part of the URI is passed on as the overlay image location.
        ColoringMainFragment frag = ColoringMainFragment.newInstance(uri.getPath());
        gameActivity.switchFragment(frag, "ColoringWorkspaceFragment", false);
    }

    // This method will be called when a AssetContentResponse is retrieved asynchronously
    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content) {

        String requestKey = content.getRequestKey();
        switch (requestKey) {
            case HEADER_ASSET_REQUEST_KEY:
                // EventBus delivers on the posting thread by default, so the header view is
                // updated on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView headerView = ((ImageView) _currentView.findViewById(R.id.coloringHeader));
                        headerView.setImageDrawable(content.getDrawableContent());
                    }
                });
                break;
            default:
                break;
        }
    }
}
