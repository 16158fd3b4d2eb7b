/*
 * Serves platform events and registrations for them, running each request on a new thread and
 * posting the result to the default EventBus. Event lookups share getPlatformEventList, which
 * reads a single JSON array through the inherited getItemReader. The registration list comes
 * through getItemReader_Live, and single registrations come through getItemReader with the
 * registration id in both paths. Submitting sends the event id to MobileAPI, then reloads the
 * created registration by the id it returns, so a subscriber gets the full registration rather
 * than just its id. In every method a read or parse failure is printed and no event is posted.
 */
package com.pelvalia.mobileapilib.Repositories;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvalia.mobileapilib.MobileAPI;
import com.pelvalia.mobileapilib.eventBusMessages.PlatformEventRegistrationsResult;
import com.pelvalia.mobileapilib.models.NavMenu;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.PlatformEvent;
import com.pelvalia.mobileapilib.models.PlatformEventRegistration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PlatformEventRepository extends BaseRepository {
    public PlatformEventRepository() {
    }

    /**
     * Each item carries the whole event in its Extras bundle under "PlatformEvent", so a receiver
     * needs no second lookup; putSerializable requires PlatformEvent to be Serializable. Every
     * item gets SortOrder 1, so SortOrder does not distinguish one event from another, and
     * Description is left unset.
     */
    public static void getPlatformEventMenuAsync(final Context context, final String navMenuKey) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PlatformEvent> platformEventList = getPlatformEventList(context);
                    NavMenu navMenu = new NavMenu();
                    navMenu.Key = navMenuKey;
                    navMenu.Items = new ArrayList<NavMenuItem>();
                    for(PlatformEvent platformEvent: platformEventList) {
                        NavMenuItem navMenuItem = new NavMenuItem();
                        navMenu.Items.add(navMenuItem);
                        navMenuItem.Title = platformEvent.Title;
                        navMenuItem.Extras = new Bundle();
                        navMenuItem.Extras.putSerializable("PlatformEvent", platformEvent);
                        navMenuItem.SortOrder = 1;
                        navMenuItem.Asset = platformEvent.Asset;
                        navMenuItem.LinkURL = platformEvent.Id;
                    }
                    EventBus.getDefault().post(navMenu);
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Comparison ignores case and the loop does not stop at a match, so an id shared by several
     * events posts each of them. When nothing matches, nothing is posted.
     */
    public static void getPlatformEventAsync(final Context context, final String platformEventId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PlatformEvent> platformEventList = getPlatformEventList(context);
                    for (PlatformEvent platformEvent: platformEventList) {
                        if (platformEvent.Id.equalsIgnoreCase(platformEventId)) {
                            EventBus.getDefault().post(platformEvent);
                        }
                    }
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Only a non-null registration is posted, so a subscriber hears nothing when the server
     * returns no id.
     */
    public static void submitPlatformEventRegistrationAsync(final Context context, final String platformEventId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlatformEventRegistration platformEventRegistration = submitPlatformEventRegistration(context, platformEventId);
                    if (platformEventRegistration != null) {
                        EventBus.getDefault().post(platformEventRegistration);
                    }
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void getPlatformEventRegistrationsAsync(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PlatformEventRegistration> platformEventregList = getPlatformEventRegistrationList(context);
                    // The list is wrapped in PlatformEventRegistrationsResult because EventBus
                    // routes events by their class, and a bare List would give subscribers no type
                    // to tell this result apart from other lists.
                    EventBus.getDefault().post(new PlatformEventRegistrationsResult(platformEventregList));
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }

            }
        });
        thread.start();
    }

    public static void getPlatformEventRegistrationAsync(final Context context, final String platformEventRegId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads one registration by id and posts it only when it is not null.
                    PlatformEventRegistration result = getPlatformEventRegistration(context, platformEventRegId);
                    if (result != null) {
                        EventBus.getDefault().post(result);
                    }
                } catch (IOException | JsonParseException eio) {
                    eio.printStackTrace();
                }
            }
        });
        thread.start();

    }

    private static List<PlatformEvent> getPlatformEventList(Context context) throws IOException {
        InputStreamReader inputStreamReader = getItemReader(context, "PlatformEvent","platformevents/platformevents.json");
        Gson gson = new Gson();
        PlatformEvent[] platformEventArray = fromJsonAndClose(gson, inputStreamReader, PlatformEvent[].class);
        // Arrays.asList returns a fixed-size view of the parsed array, so callers cannot add or
        // remove events.
        return Arrays.asList(platformEventArray);
    }

    private static List<PlatformEventRegistration> getPlatformEventRegistrationList(Context context) throws IOException {
        // Uses getItemReader_Live, unlike the other reads in this class.
        InputStreamReader inputStreamReader = getItemReader_Live(context, "PlatformEventRegistration","platformeventregistrations/platformeventregistrations.json");
        Gson gson = new Gson();
        PlatformEventRegistration[] platformEventRegArray = fromJsonAndClose(gson, inputStreamReader, PlatformEventRegistration[].class);
        return Arrays.asList(platformEventRegArray);
    }

    private static PlatformEventRegistration getPlatformEventRegistration(Context context, String platformEventRegistrationId) throws IOException {
        // The id appears in both paths: id "r1" gives "PlatformEventRegistration/r1" and
        // "platformEventregistrations/r1.json".
        InputStreamReader inputStreamReader = getItemReader(context, "PlatformEventRegistration/" + platformEventRegistrationId,"platformEventregistrations/" + platformEventRegistrationId + ".json");
        Gson gson = new Gson();
        return fromJsonAndClose(gson, inputStreamReader, PlatformEventRegistration.class);
    }

    private static PlatformEventRegistration submitPlatformEventRegistration(Context context, String platformEventId) throws IOException {
        PlatformEventRegistration platformEventRegistration;
        // MobileAPI returns the new registration's id or null. A null id skips the reload and
        // makes the method return null.
        String platformRegId = MobileAPI.postPlatformEventRegistration(platformEventId);
        if (platformRegId != null) {
            platformEventRegistration = getPlatformEventRegistration(context, platformRegId);
        } else {
            platformEventRegistration = null;
        }
        return platformEventRegistration;
    }
}
