package com.pelvalia.menulib;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.ContentGalleryRepository;
import com.pelvalia.mobileapilib.Repositories.MenuRepository;
import com.pelvalia.mobileapilib.Repositories.OfferRepository;
import com.pelvalia.mobileapilib.Repositories.PhotoRepository;
import com.pelvalia.mobileapilib.Repositories.PollRepository;
import com.pelvalia.mobileapilib.Repositories.TriviaRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnNavMenuItemSelectedListener}
 * interface.
 */
public class NavMenuFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_MENU_TYPE = "menu-type";
    private static final String ARG_MENU_KEY = "menu-key";
    private static final String ARG_BACKGROUND_ASSET = "background-asset";
    private static final String ARG_HEADER_ASSET = "header-asset";
    private static final String MENU_BACKGROUND_REQUEST_KEY = "NavMenuFragment_Background";
    private static final String MENU_HEADER_REQUEST_KEY = "NavMenuFragment_HeaderContent";
    private static final String MENU_ITEM_CONTENT_REQUEST_KEY = "NavMenuFragment_MenuItem";
    private static final String NAV_MENU_LIST_RESOURCE_ID_EXTRA = "NavMenuListResourceIdExtra";
    private static final String NAV_MENU_KEY_EXTRA = "NavMenuKeyExtra";


    /**
     * These defaults are set by initialize and used by the factories when no asset is given. If
     * they are null, the asset argument is left out of the bundle.
     */
    private static Asset _defaultBackgroundAsset;
    private static Asset _defaultHeaderAsset;

    private int _columnCount;

    private OnNavMenuItemSelectedListener _listener;
    private NavMenu _navMenu;
    private String _menuType;
    private String _navMenuKey;
    private Asset _headerAsset;
    private Asset _backgroundAsset;
    private View _navMenuView;
    private RecyclerView _navMenuItemList;

    public View getNavMenuView() { return _navMenuView; }
    public String getNavMenuKey() { return _navMenuKey; }

    public void setNavMenuView(View navMenuView) { _navMenuView = navMenuView; }

    public static final String MENU_TYPE_NAV_MENU = "menu-type-nav-menu";
    public static final String MENU_TYPE_CONTENT_GALLERY_LIST = "menu-type-content-gallery-list";
    public static final String MENU_TYPE_CONTENT_GALLERY = "menu-type-content-gallery";
    public static final String MENU_TYPE_OFFER_COLLECTION = "menu-type-offer-collection";
    public static final String MENU_TYPE_PHOTO_GALLERY_LIST = "menu-type-photo-gallery-list";
    public static final String MENU_TYPE_POLL = "menu-type-poll";
    public static final String MENU_TYPE_TRIVIA = "menu-type-trivia";

    /**
     * Method to initialize default values.
     * @param defaultBackgroundAsset - menu background
     * @param defaultHeaderAsset - menu header content
     */
    public static void initialize(Asset defaultBackgroundAsset, Asset defaultHeaderAsset) {
        _defaultBackgroundAsset = defaultBackgroundAsset;
        _defaultHeaderAsset = defaultHeaderAsset;
    }

    /**
     * This method will load a brand new NavMenu fragment instance using all the provided values,
     * and the default menu background and header content.
     */
    public static NavMenuFragment newInstance(String menuType, String navMenuKey) {
        // A column count of 1 produces a single-column linear list.
        return newInstance(menuType, navMenuKey, 1, _defaultBackgroundAsset, _defaultHeaderAsset);
    }

    /**
     * This method will load a brand new NavMenu fragment instance using all the provided values.
     * @param backgroundAsset this optional value, if not set, will use the default background
     * @param headerAsset this optional value, if not set, will use the default header content
     */
    public static NavMenuFragment newInstance(String menuType, String navMenuKey, Asset backgroundAsset, Asset headerAsset) {
        // A null asset falls back to the default set by initialize.
        return newInstance(menuType, navMenuKey, 1, backgroundAsset == null ? _defaultBackgroundAsset : backgroundAsset, headerAsset == null ? _defaultHeaderAsset : headerAsset);
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters, and the default background and header content.
     *
     * @return A new instance of fragment NavMenuFragment.
     */
    public static NavMenuFragment newInstance(String menuType, String navMenuKey, int columnCount) {
        return newInstance(menuType, navMenuKey, columnCount, _defaultBackgroundAsset, _defaultHeaderAsset);
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters, including the background and header content.
     *
     * @return A new instance of fragment NavMenuFragment.
     */
    public static NavMenuFragment newInstance(String menuType, String navMenuKey, int columnCount, Asset backgroundAsset, Asset headerAsset) {
        NavMenuFragment fragment = new NavMenuFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_MENU_TYPE, menuType);
        args.putString(ARG_MENU_KEY, navMenuKey);
        if (backgroundAsset != null) {
            // Assets are stored as serialized strings in the arguments so they survive recreation
            // of the fragment. onCreate parses them back with Gson.
            args.putString(ARG_BACKGROUND_ASSET, backgroundAsset.safeSerialize());
        }
        if (headerAsset != null) {
            args.putString(ARG_HEADER_ASSET, headerAsset.safeSerialize());
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NavMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing count reads as 0, which onCreateView treats the same as 1.
            _columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            _menuType = getArguments().getString(ARG_MENU_TYPE);
            _navMenuKey = getArguments().getString(ARG_MENU_KEY);
            Gson gson = new Gson();
            // A missing key leaves the asset null. For the header, that means the menu's own
            // HeaderAsset is used.
            if (getArguments().containsKey(ARG_BACKGROUND_ASSET)) {
                _backgroundAsset = gson.fromJson(getArguments().getString(ARG_BACKGROUND_ASSET), Asset.class);
            }
            if (getArguments().containsKey(ARG_HEADER_ASSET)) {
                _headerAsset = gson.fromJson(getArguments().getString(ARG_HEADER_ASSET), Asset.class);
            }
        }
    }

    /**
     * This method is called from onCreateView to create the NavMenu fragment's view.
     * Override this method if you want to provide a different menu view layout.
     * @param inflater
     * @param container
     * @return the view representing the NavMenu fragment view.
     */
    public View loadNavMenuViewLayout(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_navmenu, container, false);
    }

    /**
     * Override this method to provide a different NavMenu Recycler view for the NavMenu fragment.
     * @return a RecyclerView for holding NavMenuItems.
     */
    public RecyclerView loadNavMenuItemListRecyclerView() {
        // Load the RecyclerView for this fragment
        return (RecyclerView) _navMenuView.findViewById(R.id.navMenuItemlist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _navMenuView = loadNavMenuViewLayout(inflater, container);
        // This call must follow the layout inflation because the default lookup searches
        // _navMenuView.
        _navMenuItemList = loadNavMenuItemListRecyclerView();

        // Set the layout manager
        if (_columnCount <= 1) {
            _navMenuItemList.setLayoutManager(new LinearLayoutManager(_navMenuItemList.getContext()));
        } else {
            _navMenuItemList.setLayoutManager(new GridLayoutManager(_navMenuItemList.getContext(), _columnCount));
        }

        // The background is requested at once. The response is handled in onAssetContentAvailable
        // under MENU_BACKGROUND_REQUEST_KEY.
        AssetRepository.getAssetContentAsync(getActivity(), _backgroundAsset, MENU_BACKGROUND_REQUEST_KEY, null);

        // The menu arrives later through onNavMenuAvailable.
        getRepositoryMenuAsync();

        return _navMenuView;
    }

    /**
     * This method is called to initiate a request for a NavMenu that has NavMenuItems,
     * based on the Menu type and the key provided to this fragment.
     * Override this method if you like to provide additional options to this process.
     */
    public void getRepositoryMenuAsync() {
        // _menuType must not be null, because a switch on a null String throws
        // NullPointerException. An unlisted type sends no request, so the list stays empty.
        switch (_menuType) {
            case MENU_TYPE_CONTENT_GALLERY:
                ContentGalleryRepository.getPageMenuAsync(getActivity(), _navMenuKey);
                break;
            case MENU_TYPE_CONTENT_GALLERY_LIST:
                ContentGalleryRepository.getGalleryMenuAsync(getActivity(), _navMenuKey);
                break;
            case MENU_TYPE_TRIVIA:
                TriviaRepository.getTriviaSetMenuAsync(getActivity(), _navMenuKey);
                break;
            case MENU_TYPE_PHOTO_GALLERY_LIST:
                PhotoRepository.getGalleryMenuAsync(getActivity(), _navMenuKey);
                break;
            case MENU_TYPE_POLL:
                PollRepository.getPollMenuAsync(getActivity(), _navMenuKey);
                break;
            case MENU_TYPE_NAV_MENU:
                MenuRepository.getMenuAsync(getActivity(), _navMenuKey);
                break;
            case MENU_TYPE_OFFER_COLLECTION:
                OfferRepository.getOfferMenuAsync(getActivity(), _navMenuKey);
                break;
        }
    }

    /**
     * This method is triggered when a NavMenu with NavMenuItems is available to the repository.
     * Only the NavMenu identified by the key provided to the fragment is used.
     * @param navMenu
     */
    @Subscribe
    public void onNavMenuAvailable(final NavMenu navMenu) {
        // A menu posted before the view exists is ignored.
        if (_navMenuItemList != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repositories post menus for every key, so only the menu whose key matches
                    // this fragment's key, ignoring case, is used.
                    if (navMenu.Key.equalsIgnoreCase(_navMenuKey)) {
                        _navMenu = navMenu;
                        RecyclerView.Adapter adapter = createNavMenuItemRecyclerViewAdapter (
                            _menuType, _navMenuKey, _navMenu.Items, _listener);
                        _navMenuItemList.setAdapter(adapter);

                        // A header asset passed to the fragment overrides the menu's own
                        // HeaderAsset.
                        if (_headerAsset == null) {
                            AssetRepository.getAssetContentAsync(getActivity(), _navMenu.HeaderAsset, MENU_HEADER_REQUEST_KEY, null);
                        } else {
                            AssetRepository.getAssetContentAsync(getActivity(), _headerAsset, MENU_HEADER_REQUEST_KEY, null);
                        }

                        // One request is sent per item. Each request is tagged with this menu's
                        // key and list id so responses meant for other fragments' lists are
                        // skipped.
                        for (NavMenuItem menuItem : _navMenu.Items) {
                            Bundle extras = new Bundle();
                            extras.putString(NAV_MENU_KEY_EXTRA, _navMenuKey);
                            extras.putInt(NAV_MENU_LIST_RESOURCE_ID_EXTRA, _navMenuItemList.getId());
                            AssetRepository.getAssetContentAsync(getActivity(), menuItem.Asset, MENU_ITEM_CONTENT_REQUEST_KEY, extras);
                        }
                    }
                }
            });
        }
    }

    /**
     * This method is responsible for creating the Recycle view adapter that is used to populate
     * Recycle view items. This method is automatically called by this fragment when the repository
     * sends back the full and complete NavMenu information for the given navMenuKey.
     * To diverge from the standard, extend NavMenuFragment and override
     * createNavMenuItemRecyclerViewAdapter.
     */
    @NonNull
    public RecyclerView.Adapter createNavMenuItemRecyclerViewAdapter(String navMenuType, String navMenuKey, List<NavMenuItem> navMenuItems, OnNavMenuItemSelectedListener listener) {
        return new NavMenuItemRecyclerViewAdapter(navMenuType, navMenuKey, navMenuItems, listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNavMenuItemSelectedListener) {
            _listener = (OnNavMenuItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNavMenuItemSelectedListener");
        }

        // The fragment is registered from attach until detach, so events can arrive before or
        // after the view exists. The handlers check the view references for that reason.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content) {
        // Responses that arrive before onCreateView are dropped.
        if (_navMenuView != null) {
            switch (content.getRequestKey()) {
                // Background and header responses are matched by request key alone.
                case MENU_BACKGROUND_REQUEST_KEY:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _navMenuView.setBackground(content.getDrawableContent());
                        }
                    });
                    break;
                case MENU_HEADER_REQUEST_KEY:
                    final ImageView navMenuHeader = (ImageView) _navMenuView.findViewById(R.id.navMenuHeader);
                    if (navMenuHeader != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navMenuHeader.setImageDrawable(content.getDrawableContent());
                            }
                        });
                    }
                    break;
                case MENU_ITEM_CONTENT_REQUEST_KEY:
                    final Bundle extras = content.getExtras();
                    final String navMenuKey = extras.getString(NAV_MENU_KEY_EXTRA);
                    if (navMenuKey != null &&
                        navMenuKey.equalsIgnoreCase(_navMenuKey) &&
                        extras.getInt(NAV_MENU_LIST_RESOURCE_ID_EXTRA) == _navMenuItemList.getId()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The whole list is refreshed at most once per response, and only
                                // when the response belongs to one of this menu's item assets.
                                for (NavMenuItem navMenuItem : _navMenu.Items) {
                                    if (content.isForAsset(navMenuItem.Asset)) {
                                        RecyclerView.Adapter adapter = _navMenuItemList.getAdapter();
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * The host activity implements this interface. It is handed to the adapter and receives each
     * selection along with the menu type and key.
     */
    public interface OnNavMenuItemSelectedListener {
        void onNavMenuItemSelected(String menuType, String menuKey, NavMenuItem navMenuItem);
    }
}
