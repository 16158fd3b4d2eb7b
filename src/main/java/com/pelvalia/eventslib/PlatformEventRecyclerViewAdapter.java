/*
 * Binds each NavMenuItem to a row showing a platform event's title, venue name, one-line address
 * and start date. The PlatformEvent is read from the item's Extras under the key "PlatformEvent".
 * The item list, menu type, menu key and selection listener are held by
 * NavMenuItemRecyclerViewAdapter. The row's select button reports the bound item back through that
 * listener.
 */
package com.pelvalia.eventslib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.menulib.NavMenuItemRecyclerViewAdapter;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.PlatformEvent;

import java.util.List;

public class PlatformEventRecyclerViewAdapter extends NavMenuItemRecyclerViewAdapter {


    public PlatformEventRecyclerViewAdapter(String navMenuType, String navMenuKey, List<NavMenuItem> navMenuItems, NavMenuFragment.OnNavMenuItemSelectedListener itemSelectionListener) {
        super(navMenuType, navMenuKey, navMenuItems, itemSelectionListener);
    }

    @Override
    public View loadNavMenuViewLayout(ViewGroup parent, int viewType) {
        // Row layout for one event; attachToRoot is false because the RecyclerView attaches the
        // row itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_platformevent, parent, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = loadNavMenuViewLayout(parent, viewType);
        // Child views are looked up once here, in the ViewHolder constructor, rather than on every
        // bind.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderObj, int position) {

        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        final ViewHolder holder = (ViewHolder)holderObj;
        final NavMenuItem navMenuItem = _navMenuItems.get(position);

        //Hydrate the UI (bind NavMenuItem data to UI elements)
        PlatformEvent platformEvent = (PlatformEvent)navMenuItem.Extras.getSerializable("PlatformEvent");

        // Format the Address Text
        String fullStreetAddy = "";
        // Stays empty when the event has no date times, and the date field is then shown blank.
        String eventDateTime = "";
        String yrStart, mnthStart;

        // Null address parts are skipped. StreetAddress2, City and State get a ", " prefix, and Zip
        // gets a space.
        if(platformEvent.Location.StreetAddress1 != null){ fullStreetAddy = platformEvent.Location.StreetAddress1; }
        // Example: parts A, null, C, S, Z give "A, C, S Z". If StreetAddress1 is null, the text
        // starts with ", ".
        if(platformEvent.Location.StreetAddress2 != null){ fullStreetAddy += ", " + platformEvent.Location.StreetAddress2; }
        if(platformEvent.Location.City != null){ fullStreetAddy += ", " + platformEvent.Location.City; }
        if(platformEvent.Location.State != null){ fullStreetAddy += ", " + platformEvent.Location.State; }
        if(platformEvent.Location.Zip != null){ fullStreetAddy += " " + platformEvent.Location.Zip; }

        // Format the date from json (yyyy-MM-dd... becomes MM/dd/yyyy)
        if(platformEvent.EventDateTimes != null && platformEvent.EventDateTimes.size() != 0){
            // Only the first date time is shown.
            eventDateTime = platformEvent.EventDateTimes.get(0).StartDateTime;
        }

        if(!eventDateTime.isEmpty()) {
            // Requires at least 10 characters. Example: "yyyy-MM-ddTHH:mm" is cut to "yyyy-MM-dd",
            // the year comes from characters 0 to 4, "MM-dd" becomes "MM/dd", and the result is
            // "MM/dd/yyyy".
            eventDateTime = eventDateTime.substring(0,10);
            yrStart = eventDateTime.substring(0, 4);
            mnthStart = eventDateTime.substring(5, 10);
            mnthStart = mnthStart.replace('-', '/');
            eventDateTime = mnthStart + "/" +yrStart;
        }

        holder.mPlatformEventTitleTextView.setText(navMenuItem.Title);
        holder.mPlatformEventLocationNameTextView.setText(platformEvent.Location.Name);
        holder.mPlatformEventLocationAddressTextView.setText(fullStreetAddy);
        holder.mPlatformEventDateTextView.setText(eventDateTime);


        // A new listener is set on every bind, so a recycled row reports the item at its current
        // position, not an earlier one.
        holder.mPlatformEventSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener, a tap does nothing.
                if(_itemSelectionListener !=null){
                    _itemSelectionListener.onNavMenuItemSelected(_navMenuType, _navMenuKey, navMenuItem);
                }
            }
        });

    }


    @Override
    public int getItemCount() {

        // One row per NavMenuItem.
        return _navMenuItems.size();
    }

    /**
     * Holds the row's child views so that onBindViewHolder can set them without searching the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mPlatformEventTitleTextView;
        public TextView mPlatformEventLocationNameTextView;
        public TextView mPlatformEventLocationAddressTextView;
        public TextView mPlatformEventDateTextView;
        public ImageButton mPlatformEventSelectBtn;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mPlatformEventTitleTextView = (TextView) view.findViewById(R.id.platformEventTitle);
            mPlatformEventLocationNameTextView = (TextView) view.findViewById(R.id.platformEventLocationName);
            mPlatformEventLocationAddressTextView = (TextView) view.findViewById(R.id.platformEventLocationAddress);
            mPlatformEventDateTextView = (TextView) view.findViewById(R.id.platformEventDate);
            mPlatformEventSelectBtn = (ImageButton) view.findViewById(R.id.platformEventSelectBtn);
        }


    }
}
