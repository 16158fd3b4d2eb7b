/*
 * A row of share buttons (save, email, Facebook, Twitter, plus an optional crash-test button) that
 * acts on one photo described by an id, a cached file path and a share URL. Construction sets up
 * the Facebook share dialog and, when keys exist, the Twitter composer, then inflates the buttons
 * in a disabled state. The host supplies the photo through the setters and calls enableButtons,
 * which flips the buttons between usable and greyed each time it runs. Facebook and Twitter clicks
 * only record the chosen platform and post a share request. launchShare later opens the matching
 * share screen and flips the buttons again.
 */
package com.pelvalia.shareViewLib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The view's context must be an Activity, because the share dialog and permission requests cast it
 * to one.
 */
public class ShareView extends RelativeLayout {
    private CallbackManager _callbackManager;
    private ShareDialog _shareDialog;
    /**
     * Values stored in _platform, which launchShare switches on.
     */
    private static final String SHARE_PLATFORM_FACEBOOK = "facebook";
    private static final String SHARE_PLATFORM_TWITTER = "twitter";
    private static final String SHARE_PLATFORM_EMAIL = "email";

    /**
     * Sent with every share log call; setSource replaces it.
     */
    private String _source = "Unspecified";
    private String _platform;

    /**
     * Module name and key prefix for every config lookup; with the prefix "photo" the email
     * subject key is "photo_share_screen_email_share_title_text".
     */
    private String _configModule = "photo";
    private String _configPrefix = "photo";

    /**
     * Names the state the next enableButtons call switches to, not the current state of the
     * buttons.
     */
    private String _buttonsStatus= "enabled";
    private ProgressBar _spinner;
    private ImageButton _emailButton;
    private ImageButton _facebookButton;
    private ImageButton _twitterButton;
    private ImageButton _saveButton;

    private String _photoId;
    private String _photoFilename;
    private String _photoShareUrl;

    /**
     * Request code passed with each storage permission request; nothing here reads the permission
     * result.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 777;

    public ShareView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Facebook and Twitter are set up before the buttons are built. Every button defaults to shown
     * except the test button, which is shown only when the test attribute is true.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        initializeFacebook();
        initializeTwitter();

        setGravity(CENTER_HORIZONTAL);

        final TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ShareView, defStyle, 0);
        boolean email, facebook, twitter, save, test;
        email = ta.getBoolean(R.styleable.ShareView_email, true);
        facebook = ta.getBoolean(R.styleable.ShareView_facebook, true);
        twitter = ta.getBoolean(R.styleable.ShareView_twitter, true);
        save = ta.getBoolean(R.styleable.ShareView_save, true);
        test = ta.getBoolean(R.styleable.ShareView_test, false);
        // The typed array is recycled only after all five flags have been read from it.
        ta.recycle();

        setupSocialButtons(context, email, facebook, twitter, save, test);
    }

    /**
     * Without storage permission, this only requests it and returns, so the user must tap again
     * once it is granted. With permission, it sends the album copy of the photo, not the cached
     * file.
     */
    private void sharePhotoEmail() throws IOException {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
        } else {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps.
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault(_configModule);
            String subjectText =
                    config.getStringSettingValue(_configPrefix + "_share_screen_email_share_title_text", "Check this out!");
            String bodyText =
                    config.getStringSettingValue(_configPrefix + "_share_screen_email_share_body_text", "Having a great time!");

            // Only the last path segment is kept, so "/cache/abc.jpg" becomes "abc.jpg" in the
            // album.
            String fileName = Uri.parse(_photoFilename).getLastPathSegment();
            File photoToAlbum = new File(getAlbumStorageDir().getAbsolutePath() + File.separator + fileName);
            Uri attachment;
            // If the photo is not yet in the album, it is copied there first so that the
            // attachment has a file to point at; if the copy fails, no email is composed.
            if (photoToAlbum.exists()) {
                attachment = Uri.parse("file:///" + photoToAlbum.getAbsolutePath());
            } else {
                // savePhoto shows its own toast, so a failed copy is reported there before this
                // method returns.
                savePhoto();
                if (!photoToAlbum.exists()) {
                    return;
                }
                attachment = Uri.parse("file:///" + photoToAlbum.getAbsolutePath());
            }
            email.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            email.putExtra(Intent.EXTRA_TEXT, bodyText);
            email.putExtra(Intent.EXTRA_STREAM, attachment);
            getContext().startActivity(Intent.createChooser(email, "Select Email App"));

            // The share is logged once the chooser opens, whether or not an email is actually
            // sent.
            MobileAPI.logPhotoShareAsync(_photoId, _source, "Email", "");
        }
    }

    /**
     * Copies the cached photo into the public album under its own file name. An existing file with
     * that name is kept and not overwritten. The toast says whether the photo is in the album.
     */
    private void savePhoto() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
        } else {
            MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault(_configModule);
            // The album name is read only for the toasts; getAlbumStorageDir reads the same key to
            // build the actual folder.
            String albumName = config.getStringSettingValue(_configPrefix + "_share_screen_download_album_name", getContext().getPackageName());
            String fileName = Uri.parse(_photoFilename).getLastPathSegment();
            File photoFromCache = new File(_photoFilename);
            File photoToAlbum = new File(getAlbumStorageDir() + File.separator + fileName);
            // Because an existing file is kept, saving the same photo twice still shows the
            // success toast.
            if (!photoToAlbum.exists()) {
                try {
                    FileUtils.copyFile(photoFromCache, photoToAlbum);
                    // The media scan runs only after a successful copy, so failed copies never
                    // reach the gallery.
                    galleryAddPic(photoToAlbum);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partly written copy is not left behind as a saved photo.
                    photoToAlbum.delete();
                    Toast.makeText(getContext(), "Image could not be saved to the '" + albumName + "' album", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Toast.makeText(getContext(), "Image saved to the '" + albumName + "' album in the Photo app of your device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the media scanner to index the file so that gallery apps list it.
     */
    public void galleryAddPic(File photoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photoFile);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * Both values are read on every share or save, so a change affects the next action without
     * rebuilding the view.
     */
    public void setConfigModule(String configModule, String prefix) {
        _configModule = configModule;
        _configPrefix = prefix;
    }

    /**
     * Shares the photo's share URL as a link, with a title and description taken from config.
     * Results go to the callbacks registered in initializeFacebook.
     */
    private void sharePhotoFB() {
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault(_configModule);
        String contentTitle = config.getStringSettingValue(_configPrefix + "_share_screen_fb_share_title_text", "Check this out!");
        String contentDescription = config.getStringSettingValue(_configPrefix + "_share_screen_fb_share_body_text", "Having a great time!");
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(_photoShareUrl))
                .setContentTitle(contentTitle)
                .setContentDescription(contentDescription)
                .build();
        _shareDialog.show(content);
    }

    /**
     * Builds one tweet from title, description and URL separated by spaces, for example "Check
     * this out! Having a great time! " followed by the share URL under the defaults.
     */
    public void sharePhotoTW() {
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault(_configModule);
        String contentTitle = config.getStringSettingValue(_configPrefix + "_share_screen_tw_share_title_text", "Check this out!");
        String contentDescription = config.getStringSettingValue(_configPrefix + "_share_screen_tw_share_body_text", "Having a great time!");
        StringBuilder msg = new StringBuilder()
                .append(contentTitle)
                .append(" ")
                .append(contentDescription)
                .append(" ")
                .append(_photoShareUrl);
        TweetComposer.Builder builder = new TweetComposer.Builder(getContext())
                .text(msg.toString());
        builder.show();
    }

    /**
     * Inflating with this view as root attaches the layout directly. Each button that is kept
     * starts disabled and waits for enableButtons; each one turned off is set to GONE.
     */
    private void setupSocialButtons(Context context, boolean email, boolean facebook, boolean twitter, boolean save, boolean test) {
        View rootview = inflate(context, R.layout.share_view, this);
        _spinner = (ProgressBar) rootview.findViewById(R.id.spinner);
        _emailButton = (ImageButton) rootview.findViewById(R.id.email);
        _facebookButton = (ImageButton) rootview.findViewById(R.id.facebook);
        _twitterButton = (ImageButton) rootview.findViewById(R.id.twitter);
        _saveButton = (ImageButton) rootview.findViewById(R.id.save);

        // The test button stays clickable, because enableButtons never touches it.
        final ImageButton testButton = (ImageButton) rootview.findViewById(R.id.test);

        // Save button setup
        if(save) {
            _saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePhoto();
                }
            });
            _saveButton.setEnabled(false);
        } else {
            _saveButton.setVisibility(GONE);
        }

        // Email button setup
        if(email) {
            _emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sharePhotoEmail();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            _emailButton.setEnabled(false);
        } else {
            _emailButton.setVisibility(GONE);
        }

        // Facebook button setup
        if(facebook) {
            _facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retrievePlatformPhotoShareUrl(SHARE_PLATFORM_FACEBOOK);
                    // The log call runs right after the share request is posted, not after sharing
                    // completes.
                    MobileAPI.logPhotoShareAsync(_photoId, _source, "Facebook", "Initiated");
                }
            });
            _facebookButton.setEnabled(false);
        } else {
            _facebookButton.setVisibility(GONE);
        }

        // Twitter button setup
        if(twitter) {
            _twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retrievePlatformPhotoShareUrl(SHARE_PLATFORM_TWITTER);
                    MobileAPI.logPhotoShareAsync(_photoId, _source, "Twitter", "Initiated");
                }
            });
            _twitterButton.setEnabled(false);
        } else {
            _twitterButton.setVisibility(GONE);
        }

        if(test) {
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Crashes the app on purpose when the test attribute is set.
                    throw new RuntimeException("This is a crash");
                }
            });
        } else {
            testButton.setVisibility(GONE);
        }

        invalidate();
        requestLayout();
    }

    /**
     * Remembers the platform for launchShare and posts to "photo/<id>/share" with no body. An
     * unknown platform string leaves _platform unchanged but still sends the request.
     */
    private void retrievePlatformPhotoShareUrl(String share_platform) {
        switch (share_platform) {
            case SHARE_PLATFORM_FACEBOOK:
                _platform = SHARE_PLATFORM_FACEBOOK;
                break;
            case SHARE_PLATFORM_TWITTER:
                _platform = SHARE_PLATFORM_TWITTER;
                break;
            case SHARE_PLATFORM_EMAIL:
                _platform = SHARE_PLATFORM_EMAIL;
                break;
        }
        // With _photoId "42" the path is "photo/42/share"; a null id becomes "photo/null/share".
        String url =  "photo/" + _photoId + "/share";
        MobileAPI.postDataItem(getContext(), url, null, false);
    }

    /**
     * The SDK is initialised before the ShareDialog is created. The callbacks are empty, so share
     * success, cancel and error are all ignored.
     */
    private void initializeFacebook() {
        FacebookSdk.sdkInitialize(getContext());
        _callbackManager = CallbackManager.Factory.create();
        _shareDialog = new ShareDialog((Activity) getContext());
        _shareDialog.registerCallback(_callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    /**
     * Twitter is set up only when both the key and the secret are non-empty. Both must be
     * non-null, since isEmpty is called on them.
     */
    private void initializeTwitter() {
        final String TwitterConsumerKey = MobileAppRepository.getMobileApp().TwitterConsumerKey;
        final String TwitterConsumerSecret = MobileAppRepository.getMobileApp().TwitterConsumerSecret;

        if (!TwitterConsumerKey.isEmpty() && !TwitterConsumerSecret.isEmpty()) {
            final TwitterAuthConfig authConfig = new TwitterAuthConfig(TwitterConsumerKey, TwitterConsumerSecret);
            // Fabric.with registers TwitterCore and TweetComposer, which TweetComposer.Builder in
            // sharePhotoTW relies on.
            Fabric.with(getContext(), new TwitterCore(authConfig), new TweetComposer());
            final BroadcastReceiver tweetUploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final Bundle intentExtras = intent.getExtras();
                    // Any action other than upload success is taken as failure, whose extras hold
                    // a retry intent.
                    if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
                        final Long tweetId = intentExtras.getLong("EXTRA_TWEET_ID");
                        // success
                    } else {
                        final Intent retryIntent = intentExtras.getParcelable("EXTRA_RETRY_INTENT");
                        // failure retry
                    }
                }
            };
        }
    }

    /**
     * Toggles the buttons. The field starts as "enabled", so the first call shows them at full
     * opacity and hides the spinner. The second call greys them to 0.25 opacity, disables them and
     * shows the spinner, and calls alternate from then on. Buttons set to GONE are switched too
     * but stay hidden.
     */
    public void enableButtons() {
        switch (_buttonsStatus) {
            case "enabled":
                _spinner.setVisibility(GONE);
                _saveButton.setAlpha(1.0f);
                _saveButton.setEnabled(true);
                _emailButton.setAlpha(1.0f);
                _emailButton.setEnabled(true);
                _facebookButton.setAlpha(1.0f);
                _facebookButton.setEnabled(true);
                _twitterButton.setAlpha(1.0f);
                _twitterButton.setEnabled(true);
                _buttonsStatus = "disabled";
                break;
            case "disabled":
                _spinner.setVisibility(VISIBLE);
                _saveButton.setAlpha(0.25f);
                _saveButton.setEnabled(false);
                _emailButton.setAlpha(0.25f);
                _emailButton.setEnabled(false);
                _facebookButton.setAlpha(0.25f);
                _facebookButton.setEnabled(false);
                _twitterButton.setAlpha(0.25f);
                _twitterButton.setEnabled(false);
                _buttonsStatus = "enabled";
                break;
        }
        invalidate();
        requestLayout();
    }

    public void setPhotoId(String photoId) {
        _photoId = photoId;
    }

    public void setPhotoUrl(String photoUrl) {
        _photoShareUrl = photoUrl;
    }

    public void setPhotoFilename(String photoFilename) {
        _photoFilename = photoFilename;
    }

    public void setSource(String source) {
        _source = source;
    }

    /**
     * _platform must have been set by a Facebook or Twitter click first, since a switch on a null
     * String throws NullPointerException. The switch also handles email, but the email button
     * never sets _platform. enableButtons runs after the switch whatever platform was chosen.
     */
    public void launchShare() {
        switch (_platform) {
            case SHARE_PLATFORM_FACEBOOK:
                sharePhotoFB();
                break;
            case SHARE_PLATFORM_TWITTER:
                sharePhotoTW();
                break;
            case SHARE_PLATFORM_EMAIL:
                try {
                    sharePhotoEmail();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
        enableButtons();
    }

    /**
     * Returns the album folder inside the public Pictures directory, named by config or by the
     * package name. mkdirs also returns false when the folder already exists, so the log line does
     * not always mean failure. The folder is returned in either case.
     */
    public File getAlbumStorageDir() {
        MobileAppModuleConfig config = MobileAppRepository.getMobileApp().getModuleConfigOrDefault(_configModule);
        String albumName = config.getStringSettingValue(_configPrefix + "_share_screen_download_album_name", getContext().getPackageName());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e(null, "Directory not created");
        }
        return file;
    }

}
