package com.pelvalia.gameslib.coloring;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalia.gameslib.R;

import java.io.File;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that shows the coloring book overlays as thumbnails and hands the
 * tapped one's file to the {@link OnColoringPageSelectedListener}.
 */
public class ColoringOverlayRecyclerViewAdapter extends RecyclerView.Adapter<ColoringOverlayRecyclerViewAdapter.ViewHolder> {

    public interface OnColoringPageSelectedListener {
        void onColoringPageSelected(Uri uri);
    }

    /**
     * Shared with the owning fragment, which appends to it and then calls notifyDataSetChanged.
     */
    private final List<ColoringOverlayItem> _items;
    private final OnColoringPageSelectedListener _listener;

    public ColoringOverlayRecyclerViewAdapter(List<ColoringOverlayItem> items, OnColoringPageSelectedListener listener) {
        _items = items;
        _listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_coloring_overlay_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = _items.get(position);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Half the width and height is enough for a thumbnail in one of two columns.
        options.inSampleSize = 2;
        holder.mImageView.setImageBitmap(BitmapFactory.decodeFile(holder.mItem.filename, options));

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.onColoringPageSelected(Uri.fromFile(new File(holder.mItem.filename)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public ColoringOverlayItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.overlayImage);
        }
    }
}
