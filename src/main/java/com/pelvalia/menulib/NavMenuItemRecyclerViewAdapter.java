/*
 * Shows a list of NavMenuItem rows as a RecyclerView adapter: each bound row gets its asset's
 * image, and the row whose LinkURL is "userProfileWithQRCode" also shows the user's stored first
 * and last names. onCreateViewHolder builds the inner ViewHolder from the overridable
 * loadNavMenuViewLayout, and onBindViewHolder casts back to that ViewHolder before filling it.
 * Clicking a row records an analytics view and passes the menu type, menu key and item to the
 * selection listener.
 */
package com.pelvalia.menulib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.commonlib.CommonSettings;
import com.pelvalia.commonlib.PelvaliaApplication;
import com.pelvalia.mobileapilib.models.NavMenuItem;

import java.util.List;

public class NavMenuItemRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final String _navMenuType;
    protected final String _navMenuKey;
    protected final List<NavMenuItem> _navMenuItems;
    /**
     * The same object also serves as _context, so the listener is expected to be a Context such as
     * the hosting activity.
     */
    protected final NavMenuFragment.OnNavMenuItemSelectedListener _itemSelectionListener;
    protected final Context _context;

    public NavMenuItemRecyclerViewAdapter(String menuType, String menuKey, List<NavMenuItem> items, NavMenuFragment.OnNavMenuItemSelectedListener listener) {
        _navMenuType = menuType;
        _navMenuKey = menuKey;
        _navMenuItems = items;
        _itemSelectionListener = listener;
        // A listener that is not a Context makes this cast throw ClassCastException.
        _context = (Context)listener;
    }

    /**
     * Subclasses may return another layout, but it must contain the four ids ViewHolder looks up,
     * because binding uses those views without null checks.
     */
    public View loadNavMenuViewLayout(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_navmenuitem, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = loadNavMenuViewLayout(parent, viewType);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderObj, int position) {
        // The cast holds only while onCreateViewHolder keeps returning this inner ViewHolder.
        final ViewHolder holder = (ViewHolder)holderObj;
        final NavMenuItem navMenuItem = _navMenuItems.get(position);
        // Items without an Asset are only logged, and their row is cleared of the image, names
        // and click handler a recycled row may still hold.
        if (navMenuItem != null && navMenuItem.Asset != null) {
            // The drawable is filled in on the Asset outside this adapter; until then the branch
            // below blanks the row.
            if (navMenuItem.Asset.getDrawableContent() != null) {
                holder.mImageView.setImageDrawable(navMenuItem.Asset.getDrawableContent());

                // Matched case-insensitively, so "UserProfileWithQRCode" also shows the names.
                if (navMenuItem.LinkURL.equalsIgnoreCase("userProfileWithQRCode")) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
                    // "Welcome!" is shown when no first name is stored; a missing last name stays
                    // null, and setText(null) leaves that line empty.
                    String userFirst = preferences.getString(CommonSettings.userFirstNamePref, "Welcome!");
                    String userLast = preferences.getString(CommonSettings.userLastNamePref, null);

                    holder.mTextView.setText(userFirst);
                    holder.mTextView2.setText(userLast);


                    holder.mTextView.setVisibility(View.VISIBLE);
                    holder.mTextView2.setVisibility(View.VISIBLE);
                }
                else {
                    // Other rows hide both text views, so a recycled profile row does not keep
                    // showing the names.
                    holder.mTextView.setVisibility(View.GONE);
                    holder.mTextView2.setVisibility(View.GONE);
                }
            }
            else {
                // Not loaded yet: the row is rebound once it is, and until then shows nothing of
                // the item it showed before.
                holder.mImageView.setImageDrawable(null);
                holder.mTextView.setVisibility(View.GONE);
                holder.mTextView2.setVisibility(View.GONE);
            }

            // Set whenever the item has an Asset, so a row is clickable even while its image is
            // still loading.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics is recorded only when the application object is a
                    // PelvaliaApplication. The listener is notified either way.
                    Context applicationContext = v.getContext().getApplicationContext();
                    if (applicationContext instanceof  PelvaliaApplication) {
                        ((PelvaliaApplication)applicationContext).trackViewForAnalytics(navMenuItem.LinkURL);
                    }

                    if (null != _itemSelectionListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        _itemSelectionListener.onNavMenuItemSelected(_navMenuType, _navMenuKey, navMenuItem);
                    }
                }
            });
        }
        else {
            Log.e("Pelvalia","navMenuItem or navMenuItem.Asset is null");
            holder.mImageView.setImageDrawable(null);
            holder.mTextView.setVisibility(View.GONE);
            holder.mTextView2.setVisibility(View.GONE);
            holder.mView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list's size on every call, so the list must not be null.
        return _navMenuItems.size();
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById for each item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final ImageView menuItemQRCodeImageView;
        public final TextView mTextView;
        public final TextView mTextView2;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.menuItemImageView);
            menuItemQRCodeImageView = (ImageView) view.findViewById(R.id.menuItemQRCodeImageView);
            mTextView = (TextView) view.findViewById(R.id.menuItemTextView1);
            mTextView2 = (TextView) view.findViewById(R.id.menuItemTextView2);
        }
    }
}
