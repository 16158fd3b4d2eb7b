/*
 * Builds and drives a user sign-up form: a fragment that pre-fills fields from a User passed in as
 * JSON (or from a fresh User with opt-in flags set), skins its views with images requested through
 * AssetRepository, checks the entries against login-module settings and calls
 * MobileAPI.startRegisterUser. Results come back as EventBus events: AssetContentResponse events
 * carry the requested images, matched to views by request key and a resource id in the extras, and
 * a RegistrationResult either stores the access token and name and asks the host to close the
 * fragment, or shows an error dialog. The fragment must be attached to a context implementing
 * OnFragmentCloseListener, and it stays registered on the default EventBus from view creation
 * until onStop.
 */
package com.pelvalia.loginlib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalia.commonlib.CommonSettings;
import com.pelvalia.commonlib.OnFragmentCloseListener;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.Repositories.AssetRepository;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.Repositories.MobileAppRepository;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.RegistrationResult;
import com.pelvalia.mobileapilib.models.MobileAppModuleConfig;
import com.pelvalia.mobileapilib.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationFragment extends Fragment {
    private static final String ARG_USER = "user";
    /**
     * Request keys tag asset replies: the background key means the root view's background, while
     * the shared asset key needs the target view id stored under RESOURCE_ID_EXTRA in the request
     * extras.
     */
    private static final String FRAGMENT_BACKGROUND_REQUEST_KEY = "RegistrationFragment_Background";
    private static final String ASSET_REQUEST_KEY = "RegistrationFragment_AssetRequest";
    private static final String RESOURCE_ID_EXTRA = "ResourceId";

    /**
     * Working copy of the user; the form reads its fields on view creation and the sign-up and
     * opt-in listeners write back into it before it is sent.
     */
    private User _user;
    /**
     * Assigned later in onCreateView than the birthdate click listener that shows it, which is
     * fine because no click can arrive before onCreateView returns.
     */
    private DatePickerDialog _dtpBirthday;
    private OnFragmentCloseListener _listener;
    /**
     * Kept so the asset event handler can find target views after onCreateView has returned.
     */
    View _rootView;

    public RegistrationFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty argument Bundle so onCreate's getArguments() is not null and finds no user
     * JSON, giving the default new User.
     */
    public static RegistrationFragment newInstance() {
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The user travels as a Gson JSON string in the arguments, so onCreate rebuilds a separate
     * User object from it rather than sharing the caller's instance.
     */
    public static RegistrationFragment newInstance(User user) {
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER, new Gson().toJson(user));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no JSON the new User starts opted in to both kinds of communication and marked as
        // having accepted terms and completed registration; these flags are sent as they are
        // unless the opt-in button changes them.
        String userJson = getArguments().getString(ARG_USER, null);
        if (userJson == null) {
            _user = new User();
            _user.CommunicationsOptIn = true;
            _user.PartnerCommunicationsOptIn = true;
            _user.HasCompletedRegistration = true;
            _user.TermsConditionsAccepted = true;
        } else {
            Gson gson = new Gson();
            _user = gson.fromJson(userJson, User.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _rootView = inflater.inflate(R.layout.registration_fragment, container, false);
        // Registers before any asset request below is made, so replies can reach
        // OnAssetContentRetrieved; onStart only registers if this did not already happen.
        EventBus.getDefault().register(this);

        // Every asset and the four required-field flags below come from the "login" module config.
        MobileAppModuleConfig loginConfig = MobileAppRepository.getMobileApp().getModuleConfigOrDefault("login");

        // The background request carries no extras because its handler applies the drawable to the
        // root view directly.
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_bg_asset").Asset,
                FRAGMENT_BACKGROUND_REQUEST_KEY, null);

        // Each field icon follows the same pattern: a Bundle holding the target view id, sent with
        // the shared key so the reply can be routed back to that view.
        Bundle headerExtras = new Bundle();
        headerExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_Header);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_header_asset").Asset,
                ASSET_REQUEST_KEY, headerExtras);

        Bundle firstNameIconExtras = new Bundle();
        firstNameIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_FirstNameIcon);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_FirstName_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY, firstNameIconExtras);
        TextView txtFirstName = (TextView) _rootView.findViewById(R.id.registration_FirstNameEditText);
        txtFirstName.setText(_user.FirstName);

        Bundle lastNameIconExtras = new Bundle();
        lastNameIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_LastNameIcon);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_LastName_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY, lastNameIconExtras);
        TextView txtLastName = (TextView) _rootView.findViewById(R.id.registration_LastNameEditText);
        txtLastName.setText(_user.LastName);

        Bundle emailIconExtras = new Bundle();
        emailIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_EmailIcon);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_Email_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY, emailIconExtras);
        final TextView txtEmail = (TextView) _rootView.findViewById(R.id.registration_Email);
        // An email ending in ".mailhost.example" is left out of the field; if the user leaves it
        // blank, the sign-up click keeps the stored email unchanged.
        if (!_user.Email.toLowerCase().endsWith(".mailhost.example")) {
            txtEmail.setText(_user.Email);
        }

        Bundle birthdateIconExtras = new Bundle();
        birthdateIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_BirthdateIcon);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_BirthDate_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY, birthdateIconExtras);
        final TextView txtBirthdate = (TextView) _rootView.findViewById(R.id.registration_BirthdateEditText);

        // The birthdate range runs from a fixed epoch-millisecond lower bound (startDate) up to
        // today minus 7 years (birthDate); the sign-up check reuses startDate.
        final Calendar birthDate = Calendar.getInstance();
        birthDate.add(Calendar.YEAR, -7);
        final Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(-2208970800000L);
        final SimpleDateFormat birthdateFormatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);

        if (_user.BirthYear != 0) {
            // BirthMonth is stored 1-based, Calendar months are 0-based. A calendar of its own
            // keeps the picker's upper bound at today minus 7 years.
            Calendar storedBirthDate = Calendar.getInstance();
            storedBirthDate.set(_user.BirthYear, _user.BirthMonth - 1, _user.BirthDay);
            txtBirthdate.setText(birthdateFormatter.format(storedBirthDate.getTime()));
        }
        // Tapping the birthdate text opens the picker instead of letting the user type a date.
        txtBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _dtpBirthday.show();
            }
        });

        Bundle zipCodeIconExtras = new Bundle();
        zipCodeIconExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_ZipCodeIcon);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_Zip_input_row_bg_asset").Asset,
                ASSET_REQUEST_KEY, zipCodeIconExtras);
        final TextView txtZipCode = (TextView) _rootView.findViewById(R.id.registration_ZipCodeEditText);
        txtZipCode.setText(_user.Address.Zip);

        final Context ctx = getContext();
        // The picker opens on the range's lower bound, not on any stored birthdate, and writes the
        // chosen date in the same MM-dd-yyyy format the sign-up click parses.
        _dtpBirthday = new DatePickerDialog(ctx, android.R.style.Theme_Holo_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The picker's month is 0-based like Calendar's, so it is passed through
                // unchanged.
                newDate.set(year, monthOfYear, dayOfMonth);
                txtBirthdate.setText(birthdateFormatter.format(newDate.getTime()));
            }
        }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

        // These bounds stop the picker from selecting a date later than today minus 7 years or
        // earlier than startDate.
        _dtpBirthday.getDatePicker().setMaxDate(birthDate.getTimeInMillis());
        _dtpBirthday.getDatePicker().setMinDate(startDate.getTimeInMillis());

        final ImageButton optIn = (ImageButton) _rootView.findViewById(R.id.checkedOptIn);
        final ImageButton optOut = (ImageButton) _rootView.findViewById(R.id.uncheckedOptOut);
        Bundle checkedOptInExtras = new Bundle();
        checkedOptInExtras.putInt(RESOURCE_ID_EXTRA, R.id.checkedOptIn);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_screen_terms_box_checked_bg_asset").Asset,
                ASSET_REQUEST_KEY, checkedOptInExtras);
        // The two image buttons act as one checkbox: tapping the checked image hides it, clears
        // both opt-in flags and shows the unchecked image; the optOut listener does the reverse.
        optIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optIn.setVisibility(View.INVISIBLE);
                _user.CommunicationsOptIn = false;
                _user.PartnerCommunicationsOptIn = false;
                optOut.setVisibility(View.VISIBLE);
            }
        });
        Bundle uncheckedOptOutExtras = new Bundle();
        uncheckedOptOutExtras.putInt(RESOURCE_ID_EXTRA, R.id.uncheckedOptOut);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_screen_terms_box_unchecked_bg_asset").Asset,
                ASSET_REQUEST_KEY, uncheckedOptOutExtras);
        optOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optOut.setVisibility(View.INVISIBLE);
                _user.CommunicationsOptIn = true;
                _user.PartnerCommunicationsOptIn = true;
                optIn.setVisibility(View.VISIBLE);
            }
        });

        Bundle signUpButtonExtras = new Bundle();
        signUpButtonExtras.putInt(RESOURCE_ID_EXTRA, R.id.registration_SignUpButton);
        AssetRepository.getAssetContentAsync(getContext(), loginConfig.getSetting("signup_form_screen_signup_btn_bg_asset").Asset,
                ASSET_REQUEST_KEY, signUpButtonExtras);

        // Each required flag defaults to true when the setting is absent.
        final Boolean firstNameRequired = loginConfig.getBooleanSettingValue("registration_first_name_required", true);
        final Boolean lastNameRequired = loginConfig.getBooleanSettingValue("registration_last_name_required", true);
        final Boolean birthdayRequired = loginConfig.getBooleanSettingValue("registration_birthday_required", true);
        final Boolean zipRequired = loginConfig.getBooleanSettingValue("registration_zip_required", true);

        ImageButton registerButton = (ImageButton) _rootView.findViewById(R.id.registration_SignUpButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Errors are collected rather than stopping at the first one; newLine becomes "\n"
                // after the first message, so an empty first name plus a zip "123" gives "First
                // name is required.\nZip is required.".
                String errorMessage = "";
                String newLine = "";

                _user.FirstName = txtFirstName.getText().toString();
                if (firstNameRequired && _user.FirstName.length() == 0) {
                    errorMessage += (newLine + "First name is required.");
                    newLine = "\n";
                }

                _user.LastName = txtLastName.getText().toString();
                if (lastNameRequired && _user.LastName.length() == 0) {
                    errorMessage += (newLine + "Last name is required.");
                    newLine = "\n";
                }

                // A blank email field never clears the stored email; only non-empty text replaces
                // it.
                String email = txtEmail.getText().toString();
                if (email.length() > 0) {
                    _user.Email = email;
                }

                String birth = txtBirthdate.getText().toString();
                if (birth.length() > 0) {
                    try {
                        Calendar parsedBirthDate = Calendar.getInstance();
                        parsedBirthDate.setTime(birthdateFormatter.parse(birth));
                        _user.BirthYear = parsedBirthDate.get(Calendar.YEAR);
                        // Calendar months are 0-based, so a parsed "03-15-1990" gives MONTH 2,
                        // stored as BirthMonth 3.
                        _user.BirthMonth = parsedBirthDate.get(Calendar.MONTH);
                        _user.BirthMonth++;
                        _user.BirthDay = parsedBirthDate.get(Calendar.DAY_OF_MONTH);
                        // The year, month and day are written to the user before this check, so a
                        // date at or before startDate is stored yet still reported as invalid and
                        // blocks sign-up.
                        if (!parsedBirthDate.after(startDate)) {
                            errorMessage += (newLine + "Birthdate is invalid.");
                            newLine = "\n";
                        }
                    } catch (ParseException e) {
                        errorMessage += (newLine + "Birthdate is invalid.");
                        newLine = "\n";
                    }
                } else if (birthdayRequired) {
                    errorMessage += (newLine + "Birthdate is required.");
                    newLine = "\n";
                }

                // The zip must have at least 5 characters when required, so "1234" fails and
                // "12345" passes; this message sets no newLine because it is the last check.
                _user.Address.Zip = txtZipCode.getText().toString();
                if (zipRequired && _user.Address.Zip.length() < 5) {
                    errorMessage += (newLine + "Zip is required.");
                }

                // Any message blocks the request; otherwise the outcome arrives later through
                // onRegistrationComplete.
                if (errorMessage.length() > 0) {
                    showAnErrorMessage("Required Entry", errorMessage);
                } else {
                    MobileAPI.startRegisterUser(ctx, _user);
                }
            }
        });

        return _rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the close listener, because a successful registration calls it;
        // any other host fails at attach time.
        if (context instanceof OnFragmentCloseListener) {
            _listener = (OnFragmentCloseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentCloseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips a second registration when onCreateView has already registered, since EventBus
        // throws if a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // After onStop no registration or asset events reach this fragment until onStart registers
        // it again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe
    public void onRegistrationComplete(RegistrationResult result) {
        // Only this exact status string counts as success; any other status, including null, shows
        // the communication error.
        if ("com.pelvalia.commlib.SUCCESS".equals(result.Status)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The access token and the user's name (the home menu's profile tile shows it) are
            // persisted before the score refresh and before the fragment asks to be closed.
            preferences.edit().putString("access_token", result.LocalToken2.AccessToken)
                    .putString(CommonSettings.userFirstNamePref, _user.FirstName)
                    .putString(CommonSettings.userLastNamePref, _user.LastName).apply();

            // Starts a score refresh for the newly signed-in user; the fragment does not wait for
            // it before closing.
            MetricRepository.getMyTotalScoreAsync(getContext());

            // Asks the host to close this fragment once the token and name are saved.
            _listener.onFragmentClose();
        } else {
            showAnErrorMessage("Communication Failure", "Unable to communicate with the application server.");
        }
    }

    @Subscribe
    public void OnAssetContentRetrieved(final AssetContentResponse content) {
        String requestKey = content.getRequestKey();
        // Request keys are compared ignoring case; replies with any other key are ignored.
        if (requestKey.equalsIgnoreCase(FRAGMENT_BACKGROUND_REQUEST_KEY)) {  // main screen background
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _rootView.setBackground(content.getDrawableContent());
                }
            });
        } else if (requestKey.equalsIgnoreCase(ASSET_REQUEST_KEY)) {
            // The view id stored in the request extras picks the target; an id missing from this
            // layout leaves the reply unused.
            final int resourceId = content.getExtras().getInt(RESOURCE_ID_EXTRA);
            final View targetView = _rootView.findViewById(resourceId);
            if (targetView != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ImageViews, including the ImageButtons, get the drawable as their image;
                        // other views such as the header get it as their background.
                        if (targetView instanceof ImageView) {
                            ((ImageView) targetView).setImageDrawable(content.getDrawableContent());
                        } else {
                            targetView.setBackground(content.getDrawableContent());
                        }
                    }
                });
            }
        }
    }

    private void showAnErrorMessage(final String title, final String message) {
        // Posted to the UI thread because callers include EventBus handlers, which with the
        // default thread mode run on the posting thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(title);
                alert.setMessage(message);
                // The button only dismisses the dialog; the form keeps its entries so the user can
                // correct them.
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // -- nothing to do...
                    }
                });
                alert.show();
            }
        });
    }
}
