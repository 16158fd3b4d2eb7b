/*
 * Lists platform events by overriding NavMenuFragment hooks: the list layout, its RecyclerView, a
 * PlatformEventRecyclerViewAdapter, and the repository requests for menu data. onCreateView also
 * asks AssetRepository for the header image named in the "platformEvent" module config. The reply
 * comes back over the default EventBus to onAssetContentAvailable, which onStart registers for,
 * and is applied to the header ImageView on the UI thread. Each newInstance overload builds its
 * arguments through the matching NavMenuFragment factory and moves them onto a new instance of
 * this class.
 */
package com.pelvalia.eventslib;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.Repositories.PlatformEventRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.Asset;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.PlatformEventRegistration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A fragment representing a list of PlatformEvents.
 */
public class PlatformEventFragment extends NavMenuFragment {

    public static final String MENU_TYPE_PLATFORM_EVENT_LIST = "menu-type-platform-event-list";
    /**
     * Tags the header-image request, so that onAssetContentAvailable can tell its own reply apart
     * from other AssetContentResponse events on the default bus.
     */
    private static final String HEADER_ASSET_REQUEST_KEY  = "PlatformEventFragment_HeaderAsset";

    protected List<PlatformEventRegistration> platformEventRegistrations;
    /**
     * Root view from onCreateView, kept so the asynchronous asset callback can find the header
     * ImageView after onCreateView has returned.
     */
    private View _thisView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlatformEventFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is stored before the asset request below is sent, so a reply that arrives
        // quickly still finds a view to search.
        _thisView = super.onCreateView(inflater, container, savedInstanceState);

        //Get the header-image asset from the "platformEvent" module-config setting "event_select_screen_header_asset" and request its content.
        Asset headerAsset = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("platformEvent")
                .getSetting("event_select_screen_header_asset").Asset;
        // The reply is expected as an AssetContentResponse carrying HEADER_ASSET_REQUEST_KEY,
        // handled in onAssetContentAvailable.
        AssetRepository.getAssetContentAsync(getActivity(), headerAsset, HEADER_ASSET_REQUEST_KEY, null);

        return _thisView;
    }

    /**
     * Responses with any other request key match no case and are ignored.
     */
    @Override
    @Subscribe
    public void onAssetContentAvailable(final AssetContentResponse content){

        //Update the ui components when asset content arrives (based on requestKey)
        switch (content.getRequestKey()) {
            // The event may be delivered off the main thread, and views may only be changed on the
            // UI thread, so the drawable is posted through the activity.
            case HEADER_ASSET_REQUEST_KEY: {

                //Must reload ui components on UI Thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The ImageView is looked up in the stored root view each time a header
                        // reply arrives.
                        ImageView platformEventSelectHeaderImageView = (ImageView)_thisView.findViewById(R.id.platformEventSelectHeaderImageView);
                        platformEventSelectHeaderImageView.setImageDrawable(content.getDrawableContent());

                    }
                });
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run more than once in a fragment's life, and EventBus throws if an already
        // registered subscriber registers again, so registration is checked first.
        if(!EventBus.getDefault().isRegistered(this)){ EventBus.getDefault().register(this); }
    }

    // call static method of base class newInstance
    public static PlatformEventFragment newInstance(String menuType, String navMenuKey) {
        // The base factory returns a plain NavMenuFragment. Its arguments Bundle is moved onto a
        // PlatformEventFragment so that the subclass carries the same menu type and key.
        NavMenuFragment navMenuFragment = NavMenuFragment.newInstance(menuType, navMenuKey);
        PlatformEventFragment platformEventFragment = new PlatformEventFragment();
        platformEventFragment.setArguments(navMenuFragment.getArguments());

        return platformEventFragment;
    }

    /**
     * Same as above, but the background and header assets are also placed in the base-built
     * arguments.
     */
    public static PlatformEventFragment newInstance(String menuType,
                                                    String navMenuKey,
                                                    Asset backgroundAsset,
                                                    Asset headerAsset){
        // call static method of base class newInstance
        NavMenuFragment navMenuFragment = NavMenuFragment.newInstance(menuType, navMenuKey, backgroundAsset, headerAsset);
        PlatformEventFragment platformEventFragment = new PlatformEventFragment();
        platformEventFragment.setArguments(navMenuFragment.getArguments());

        return platformEventFragment;

    }

    // call static method of base class newInstance
    public static PlatformEventFragment newInstance(String menuType, String navMenuKey, int columnCount) {
        // Variant that passes a column count through to the base factory's arguments.
        NavMenuFragment navMenuFragment = NavMenuFragment.newInstance(menuType, navMenuKey, columnCount);
        PlatformEventFragment platformEventFragment = new PlatformEventFragment();
        platformEventFragment.setArguments(navMenuFragment.getArguments());

        return platformEventFragment;
    }

    /**
     * Variant that passes the column count and both assets; the Bundle is again copied from the
     * discarded base instance.
     */
    public static PlatformEventFragment newInstance(String menuType,
                                                    String navMenuKey,
                                                    int columnCount,
                                                    Asset backgroundAsset,
                                                    Asset headerAsset){
        // call static method of base class newInstance
        NavMenuFragment navMenuFragment = NavMenuFragment.newInstance(menuType,
                navMenuKey,
                columnCount,
                backgroundAsset,
                headerAsset);

        PlatformEventFragment platformEventFragment = new PlatformEventFragment();
        platformEventFragment.setArguments(navMenuFragment.getArguments());
        return platformEventFragment;

    }

    /**
     * attachToRoot is false because the fragment returns the view and the container attaches it.
     */
    @Override
    public View loadNavMenuViewLayout(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_platformevent_list, container, false);
    }

    @Override
    public RecyclerView loadNavMenuItemListRecyclerView() {
        // Searches the view returned by getNavMenuView for the list's RecyclerView.
        return (RecyclerView) super.getNavMenuView().findViewById(R.id.platformEventItemlistRecyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.Adapter createNavMenuItemRecyclerViewAdapter(String navMenuType,
                                                                        String navMenuKey,
                                                                        List<NavMenuItem> navMenuItems,
                                                                        NavMenuFragment.OnNavMenuItemSelectedListener itemClickListener) {
        // Rows are bound by PlatformEventRecyclerViewAdapter, which receives the menu type, key
        // and click listener unchanged.
        return new PlatformEventRecyclerViewAdapter(navMenuType, navMenuKey, navMenuItems, itemClickListener);
    }

    /**
     * Both requests are fired without waiting, so their results may arrive in either order.
     */
    @Override
    public void getRepositoryMenuAsync(){
        //Retrieve the menu from the repository
        PlatformEventRepository.getPlatformEventMenuAsync(getActivity(), getNavMenuKey());

        //Retrieve PlatformEventRegistrations from repository so they will be available to list
        PlatformEventRepository.getPlatformEventRegistrationsAsync(getActivity());
   }

}
