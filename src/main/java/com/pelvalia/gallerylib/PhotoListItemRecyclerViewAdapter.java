package com.pelvalia.gallerylib;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvalia.mobileapilib.models.Photo;

import java.io.File;
import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Photo} and makes a call to the
 * specified {@link PhotoListFragment}.
 */
public class PhotoListItemRecyclerViewAdapter extends RecyclerView.Adapter<PhotoListItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Shared with the owning fragment, which changes it and then calls listUpdated.
     */
    private final ArrayList<Photo> _photos;
    private final PhotoListFragment _listener;
    private boolean _useReducedResolution = true;

    public PhotoListItemRecyclerViewAdapter(ArrayList<Photo> items, PhotoListFragment listener) {
        _photos = items;
        _listener = listener;
    }

    public void listUpdated() {
        // Redraws every row, with no per-item change events.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_photo_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mPhoto = _photos.get(position);
        // A recycled row drops the image and click handlers of the photo it showed before. Photos
        // without an asset get no image and no click handlers.
        holder.mImageView.setImageDrawable(null);
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        if (holder.mPhoto.Asset != null) {
            // Load the photo from the locally cached asset file, if present
            String photoFilePath = holder.mImageView.getContext().getFilesDir().getPath() + "/" + holder.mPhoto.Asset.getRelativePath();
            File f = new File(photoFilePath);

            // When the cached file does not exist yet, the image view stays empty until the
            // cache response refreshes the list.
            if(f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if(_useReducedResolution) {
                    // Decodes at one eighth of the width and height. A 4000x3000 photo becomes
                    // 500x375, which is 1/64 of the pixels.
                    options.inSampleSize = 8; // Downsample when showing multiple columns
                }

                holder.mImageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath(), options));
            }

            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    _listener.onPhotoSelectedToDelete(holder.mPhoto);
                    return true;
                }
            });

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != _listener) {
                        // Notify the owning fragment that an item has been selected.
                        _listener.onPhotoSelected(holder.mPhoto);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return _photos.size();
    }

    public void setUseReducedResolution(boolean useReducedResolution) {
        // Takes effect only for rows bound after this call.
        _useReducedResolution = useReducedResolution;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public Photo mPhoto;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImageView = (ImageView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
