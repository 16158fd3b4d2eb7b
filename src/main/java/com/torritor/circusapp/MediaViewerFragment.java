/*
 * Shows one media asset. The asset is passed as a string in the fragment arguments and rebuilt in
 * onCreate. onCreateView then picks the video or image view by content type and asks
 * AssetRepository for the content under a request key. The content comes back later as an
 * AssetContentResponse on the default EventBus, and the subscriber uses the key to decide which
 * view to fill. A video starts once it is prepared, and the fragment pops itself off the back
 * stack when the video ends.
 */
package com.torritor.circusapp;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.Asset;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MediaViewerFragment extends Fragment {
    /**
     * Each request carries one of these keys so the subscriber can route the response. The switch
     * has no default, so a response with any other key is ignored here.
     */
    private static final String IMAGE_REQUEST_KEY = "mediaViewerFragment_Image";
    private static final String VIDEO_REQUEST_KEY = "mediaViewerFragment_Video";
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "Media_Viewer_Fragment_Background";
    private static final String ARG_SERIALIZED_MEDIA_ASSET = "media-asset";

    ImageView _imageView;
    VideoView _videoView;

    private View _mediaViewerView;
    private Asset _mediaAsset;


    public MediaViewerFragment() {
    }



    public static MediaViewerFragment newInstance(Asset mediaAsset) {
        MediaViewerFragment fragment = new MediaViewerFragment();
        Bundle args = new Bundle();
        // Keeping the asset as a string in the arguments lets the framework restore it when it
        // recreates the fragment; onCreate turns it back into an Asset with Gson.
        args.putString(ARG_SERIALIZED_MEDIA_ASSET, mediaAsset.safeSerialize());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Gson gson = new Gson();
            _mediaAsset = gson.fromJson(getArguments().getString(ARG_SERIALIZED_MEDIA_ASSET), Asset.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _mediaViewerView = inflater.inflate(R.layout.fragment_media_viewer, container, false);
        // Registration comes before the content requests below, so that a response posted soon
        // after a request still finds this subscriber.
        EventBus.getDefault().register(this);

        _videoView = (VideoView) _mediaViewerView.findViewById(R.id.mediaViewerVideoView);
        _imageView = (ImageView) _mediaViewerView.findViewById(R.id.mediaViewerImageView);
        // A content type such as "video/mp4" takes the video branch; any other type, such as
        // "image/png", is shown as an image.
        if(_mediaAsset.ContentType.startsWith("video/")){
            _imageView.setVisibility(View.GONE);
            _videoView.setVisibility(View.VISIBLE);
            ((MainActivity)getActivity()).startSpinner();
            // The spinner started above keeps running until the player reports that the video is
            // prepared.
            AssetRepository.getAssetContentAsync(getActivity(), _mediaAsset, VIDEO_REQUEST_KEY, null);
        }
        else{
            _imageView.setVisibility(View.VISIBLE);
            _videoView.setVisibility(View.GONE);
            AssetRepository.getAssetContentAsync(getActivity(), _mediaAsset, IMAGE_REQUEST_KEY, null);
        }

        return _mediaViewerView;
    }

    @Override
    public void onStart(){
        super.onStart();
        // On first display onCreateView has already registered, and EventBus throws on a second
        // registration of the same object, so this only registers again after onStop has removed
        // it.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content){
        // The listeners below need the fragment, and inside an anonymous class `this` refers to
        // the listener instead.
        final MediaViewerFragment fragment = this;
        final String requestKey = content.getRequestKey();
        switch(requestKey){
            case IMAGE_REQUEST_KEY:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _imageView.setImageDrawable(content.getDrawableContent());
                    }
                });
                break;
            case VIDEO_REQUEST_KEY:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _videoView.setVideoPath(content.getVideoPath());
                        // Playback and the spinner's end both wait for preparation, so the spinner
                        // covers the loading time.
                        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                ((MainActivity)getActivity()).stopSpinner();
                                _videoView.start();
                            }
                        });
                        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // When the video ends, this returns to whichever fragment added
                                // this viewer to the back stack.
                                fragment.getFragmentManager().popBackStack();
                            }
                        });

                    }
                });
                break;
        }

    }
}
