/*
 * Shows the FAQ content gallery as a list under a header image, and hides a switcher for the API
 * environment. onCreateView registers on the EventBus and requests the gallery. onFAQListAvailable
 * then requests the header asset and sets the list adapter. OnAssetContentRetrieved puts the
 * header image in place. A second long click on the header reveals the environment text and
 * button. Tapping the text cycles through ENVIRONMENTS. The button saves the choice to default
 * shared preferences, logs the user out and finishes the activity.
 */
package com.torritor.circusapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.loginlib.LoginHelper;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.ContentGalleryRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.models.ContentGallery;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FAQListFragment extends Fragment {

    private View _faqView;
    private RecyclerView _faqList;
    /**
     * Set by the first long click and never cleared, so every long click after the first reveals
     * the environment controls.
     */
    private boolean _longClickedOnce = false;

    private static final String FAQ_CONTENT_GALLERY_KEY = "FAQ";
    private static final String ASSET_REQUEST_KEY = "FAQListFragment_AssetRequest";

    /**
     * Array order defines the cycle: Prod, Dev, JLS, then back to Prod.
     */
    private String [] ENVIRONMENTS = new String [] {"Prod", "Dev", "JLS"};

    public FAQListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _faqView = inflater.inflate(R.layout.fragment_faq_list, container, false);
        _faqList = (RecyclerView)_faqView.findViewById(R.id.faqList);

        // Set the layout manager
        Context context = _faqList.getContext();
        _faqList.setLayoutManager(new LinearLayoutManager(context));

        //Register with event bus
        EventBus.getDefault().register(this);

        //Load content
        ContentGalleryRepository.getContentGalleryAsync(getActivity(), FAQ_CONTENT_GALLERY_KEY);

        //Enable development mode if user long clicks header twice
        final Context currentContext = getContext();

        // These are final so the listeners below can capture them.
        final TextView environmentText = (TextView) _faqView.findViewById(R.id.environment);
        final Button changeEnvironmentButton = (Button) _faqView.findViewById(R.id.changeEnvironmentButton);

        ImageView header = (ImageView) _faqView.findViewById(R.id.faqHeader);
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The first long click only sets the flag; the second and later ones show the
                // controls and load the saved environment.
                if (_longClickedOnce) {
                    environmentText.setVisibility(View.VISIBLE);
                    changeEnvironmentButton.setVisibility(View.VISIBLE);
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
                    // Falls back to "Prod" when no environment has been saved yet.
                    String environment = defaultSharedPreferences.getString("Environment", "Prod");
                    environmentText.setText(environment);
                }
                else
                    _longClickedOnce = true;

                // Returning true consumes the long click, so no normal click follows it.
                return true;
            }
        });

        //Listen for click to environment text to cycle through environments
        environmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentEnvironment = environmentText.getText().toString();
                // Advances to the next entry, wrapping at the end. For example, "Dev" at index 1
                // becomes "JLS", and "JLS" at the last index resets to -1 so that "Prod" follows.
                // Text that matches no entry stays as it is.
                for (int iEnvironment = 0; iEnvironment < ENVIRONMENTS.length; iEnvironment++) {
                    if (currentEnvironment.equals(ENVIRONMENTS[iEnvironment])) {
                        if (iEnvironment == ENVIRONMENTS.length -1)
                            iEnvironment = -1;

                        environmentText.setText(ENVIRONMENTS[iEnvironment+1]);
                        break;
                    }
                }
            }
        });

        final Activity currentActivity = getActivity();

        //Listen for click to change environment button to apply the selected environment
        changeEnvironmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Save environment to shared preferences
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
                // apply() writes the preference in the background without blocking the click.
                defaultSharedPreferences.edit().putString("Environment", environmentText.getText().toString()).apply();
                //Logout user and close activity so that they must login again
                LoginHelper.LogOut(currentContext);
                currentActivity.finish();

            }
        });

        return _faqView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onCreateView may already have registered this instance, so it is registered only when
        // absent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


    }

    @Override
    public void onStop()
    {
        // Gallery and asset replies that arrive while stopped are not received.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void OnAssetContentRetrieved(AssetContentResponse content) {
        // Replies for other screens share the bus, so only ones tagged with this fragment's key
        // are handled.
        if (content.getRequestKey().equalsIgnoreCase(ASSET_REQUEST_KEY))
        {
            // There is only one asset request here, so the reply always targets the header and
            // needs no id in the extras.
            final ImageView targetView = (ImageView)_faqView.findViewById(R.id.faqHeader);

            if (targetView !=null) {

                //Write to UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        targetView.setImageDrawable(content.getDrawableContent());

                    }
                });
            }
        }
    }

    @Subscribe
    public void onFAQListAvailable(final ContentGallery faqList) {
        // Galleries requested by other screens are also posted, so only the FAQ gallery is
        // handled.
        if (faqList.ContentGalleryKey.equalsIgnoreCase(FAQ_CONTENT_GALLERY_KEY))
        {
            //Load header image
            AssetRepository.getAssetContentAsync(_faqList.getContext(), faqList.HeaderAsset, ASSET_REQUEST_KEY, null);

            // The adapter is set on the UI thread because the bus event can arrive on another
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _faqList.setAdapter(new FAQItemRecyclerViewAdapter(faqList.Pages));
                   }
            });

        }
    }

}
