package com.pelvalia.mobileapilib;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.pelvalia.mobileapilib.eventBusMessages.DeleteItemResponse;
import com.pelvalia.mobileapilib.eventBusMessages.EmailSignupResult;
import com.pelvalia.mobileapilib.eventBusMessages.LogAppActionResult;
import com.pelvalia.mobileapilib.eventBusMessages.RegistrationResult;
import com.pelvalia.mobileapilib.eventBusMessages.TokenExchangeResult;
import com.pelvalia.mobileapilib.eventBusMessages.TriviaSetResponseSetResult;
import com.pelvalia.mobileapilib.models.PollResponse;
import com.pelvalia.mobileapilib.models.ScoreTracker;
import com.pelvalia.mobileapilib.models.TriviaSetResponseSet;
import com.pelvalia.mobileapilib.models.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Client for the app's server. All members are static. The start* and *Async calls, and the data
 * item calls, run on a new thread and answer on the default EventBus or as a
 * "com.pelvalia.commlib.NOTIFICATION" local broadcast; the others run on the calling thread.
 */
public class MobileAPI {

    private static final String SUCCESS = "com.pelvalia.commlib.SUCCESS";
    private static final String FAILURE = "com.pelvalia.commlib.FAILURE";
    private static final String NOTIFICATION = "com.pelvalia.commlib.NOTIFICATION";
    private static final String ACTION_PREFIX = "com.pelvalia.commlib.action.";
    private static final String EXTRA_COMMAND = "com.pelvalia.commlib.command";
    private static final String EXTRA_RESULT = "com.pelvalia.commlib.result";
    private static final String EXTRA_DATA = "com.pelvalia.commlib.data";
    private static final String EXTRA_USERDATA = "com.pelvalia.commlib.userdata";
    private static final String EXTRA_DATAITEMTYPE = "com.pelvalia.commlib.extra.DATAITEMTYPE";

    private static Context _context;
    private static volatile String _token;

    /**
     * Keeps the application context, which the calls without a Context use. Called first by the
     * host; every call that takes a Context does it again.
     */
    public static void initialize(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * Sent as "Authorization: Bearer <token>" with every request; null sends none.
     */
    public static void setTokenValue(String token) {
        _token = token;
    }

    /**
     * Deletes what the server put in the cache: files/data, files/ui and files/external.
     */
    public static void clearCache(Context context) {
        initialize(context);
        for (String dir : new String[] {"data", "ui", "external"}) {
            FileUtils.deleteQuietly(new File(context.getFilesDir(), dir));
        }
    }

    /**
     * Posts a TokenExchangeResult. provider is "Facebook" or "TwitterAndroid".
     */
    public static void startExchangeToken(Context context, String provider, String providerToken) {
        Map<String, String> body = new HashMap<>();
        body.put("Provider", provider);
        body.put("Token", providerToken);
        startAccountCall(context, "Account/ExchangeToken", body, TokenExchangeResult.class);
    }

    /**
     * Posts an AssetContentResponse.EmailLoginResult.
     */
    public static void startEmailLogin(Context context, String email, String password) {
        Map<String, String> body = new HashMap<>();
        body.put("Email", email);
        body.put("Password", password);
        startAccountCall(context, "Account/Login", body, AssetContentResponse.EmailLoginResult.class);
    }

    /**
     * Posts an EmailSignupResult; only the user's Email and Password are set.
     */
    public static void startEmailSignUp(Context context, User user) {
        startAccountCall(context, "Account/SignUp", user, EmailSignupResult.class);
    }

    /**
     * Sends the full profile of the current user and posts a RegistrationResult.
     */
    public static void startRegisterUser(Context context, User user) {
        startAccountCall(context, "User", user, RegistrationResult.class);
    }

    /**
     * Registers an anonymous user and posts a RegistrationResult.
     */
    public static void startGhostRegistration(Context context) {
        startAccountCall(context, "Account/GhostRegistration", new HashMap<String, String>(), RegistrationResult.class);
    }

    public static void forgotPassword(String email) throws IOException {
        Map<String, String> body = new HashMap<>();
        body.put("Email", email);
        send("POST", "Account/ForgotPassword", body);
    }

    /**
     * Records a share of a photo; failures are only printed.
     */
    public static void logPhotoShareAsync(final String photoId, final String source, final String platform, final String status) {
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> body = new HashMap<>();
                body.put("Source", source);
                body.put("Platform", platform);
                body.put("Status", status);
                try {
                    send("POST", "photo/" + photoId + "/sharelog", body);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts data as a JSON object (empty when null) to the path dataItemType, e.g. "photo" or
     * "photo/42/share", and broadcasts POSTDATAITEM with the reply text as data. flag is not used.
     */
    public static void postDataItem(final Context context, final String dataItemType, final Map<String, Object> data, boolean flag) {
        initialize(context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String reply = send("POST", dataItemType, data == null ? new HashMap<String, Object>() : data);
                    broadcast("POSTDATAITEM", SUCCESS, dataItemType, reply, null);
                } catch (IOException e) {
                    broadcast("POSTDATAITEM", FAILURE, dataItemType, e.getMessage(), null);
                }
            }
        }).start();
    }

    /**
     * Uploads getExternalFilesDir(null)/<dataItemType>/<dataItemId>.jpg as the item's image and
     * broadcasts POSTDATAITEMASSET.
     */
    public static void postDataItemAsset(final Context context, final String dataItemType, final String dataItemId) {
        initialize(context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    File image = new File(context.getExternalFilesDir(null), dataItemType + "/" + dataItemId + ".jpg");
                    byte[] reply = request("POST", url(dataItemType + "/" + dataItemId + "/asset"), "image/jpeg",
                            FileUtils.readFileToByteArray(image));
                    broadcast("POSTDATAITEMASSET", SUCCESS, dataItemType, new String(reply, "UTF-8"), null);
                } catch (IOException e) {
                    broadcast("POSTDATAITEMASSET", FAILURE, dataItemType, e.getMessage(), null);
                }
            }
        }).start();
    }

    /**
     * Posts a DeleteItemResponse with the item's Id.
     */
    public static void deleteDataItem(final Context context, final String dataItemType, final String dataItemId) {
        initialize(context);
        new Thread(new Runnable() {
            public void run() {
                DeleteItemResponse response = new DeleteItemResponse();
                response.Id = dataItemId;
                try {
                    send("DELETE", dataItemType + "/" + dataItemId, null);
                    response.Status = SUCCESS;
                } catch (IOException e) {
                    response.Status = FAILURE;
                }
                EventBus.getDefault().post(response);
            }
        }).start();
    }

    /**
     * Reads <dataItemType>/Key/<key> and broadcasts GETDATAITEM with the JSON as data. flag is not
     * used.
     */
    public static void getDataItem(final Context context, final String dataItemType, final String key, boolean flag) {
        initialize(context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String reply = send("GET", dataItemType + "/Key/" + key, null);
                    broadcast("GETDATAITEM", SUCCESS, dataItemType, reply, null);
                } catch (IOException e) {
                    broadcast("GETDATAITEM", FAILURE, dataItemType, e.getMessage(), null);
                }
            }
        }).start();
    }

    /**
     * Downloads the entity's image to files/ui/<entityType>/<entityId> and broadcasts
     * GETMOBILEAPPMODULEENTITYASSET with that file's absolute path as data and userData echoed.
     */
    public static void getMobileAppModuleEntityAsset(final Context context, final String entityType, final String entityId, final String userData) {
        initialize(context);
        new Thread(new Runnable() {
            public void run() {
                File file = new File(context.getFilesDir(), "ui/" + entityType + "/" + entityId);
                try {
                    download(url("MobileAppModuleEntity/" + entityType + "/" + entityId + "/Asset"), file);
                    broadcast("GETMOBILEAPPMODULEENTITYASSET", SUCCESS, entityType, file.getAbsolutePath(), userData);
                } catch (IOException e) {
                    broadcast("GETMOBILEAPPMODULEENTITYASSET", FAILURE, entityType, e.getMessage(), userData);
                }
            }
        }).start();
    }

    /**
     * Writes the answer to relUrl to files/<assetRelFilePath>. A failed download is logged and
     * leaves the earlier file, if any, as it was.
     */
    public static void populateCache(Context context, String relUrl, String assetRelFilePath) {
        initialize(context);
        try {
            download(url(relUrl), new File(context.getFilesDir(), assetRelFilePath));
        } catch (IOException e) {
            Log.d("MobileAPI", "Not cached " + relUrl + ": " + e.getMessage());
        }
    }

    /**
     * As populateCache with a relative URL, for an absolute one.
     */
    public static void populateCache(Context context, URL fullUrl, String assetRelFilePath) {
        initialize(context);
        try {
            download(fullUrl, new File(context.getFilesDir(), assetRelFilePath));
        } catch (IOException e) {
            Log.d("MobileAPI", "Not cached " + fullUrl + ": " + e.getMessage());
        }
    }

    public static void populateMobileAppCache(Context context) {
        populateCache(context, "MobileApp", "data/MobileApp.json");
    }

    /**
     * Posts a LogAppActionResult with the points the server gave for the action.
     */
    public static void logAppAction(String appActionKey) throws IOException {
        JsonObject reply = new Gson().fromJson(send("POST", "AppAction/" + appActionKey, new HashMap<String, Object>()), JsonObject.class);
        EventBus.getDefault().post(new LogAppActionResult(appActionKey, reply.get("PointsEarned").getAsInt()));
    }

    public static void postPollResponse(PollResponse pollResponse) throws IOException {
        send("POST", "PollResponse", pollResponse);
    }

    /**
     * Posts a TriviaSetResponseSetResult with the points the server gave for the set.
     */
    public static void postTriviaSetResponseSet(TriviaSetResponseSet triviaSetResponseSet) throws IOException {
        JsonObject reply = new Gson().fromJson(send("POST", "TriviaSetResponseSet", triviaSetResponseSet), JsonObject.class);
        EventBus.getDefault().post(new TriviaSetResponseSetResult(reply.get("PointsEarned").getAsInt()));
    }

    /**
     * Registers the current user for the event; returns the new registration's Id, or null.
     */
    public static String postPlatformEventRegistration(String platformEventId) throws IOException {
        Map<String, String> body = new HashMap<>();
        body.put("PlatformEventId", platformEventId);
        JsonObject reply = new Gson().fromJson(send("POST", "PlatformEventRegistration", body), JsonObject.class);
        return reply.has("Id") ? reply.get("Id").getAsString() : null;
    }

    /**
     * Returns the body of relUrl, or "[]" when the request fails.
     */
    public static String getWithoutCache(String relUrl) {
        try {
            return send("GET", relUrl, null);
        } catch (IOException e) {
            e.printStackTrace();
            return "[]";
        }
    }

    /**
     * Posts body to relUrl on a new thread and posts the reply, as resultType, on the EventBus.
     * Status is SUCCESS only for a 2xx answer, whose token then becomes the current one.
     */
    private static void startAccountCall(Context context, final String relUrl, final Object body, final Class<?> resultType) {
        initialize(context);
        new Thread(new Runnable() {
            public void run() {
                Gson gson = new Gson();
                JsonObject result;
                try {
                    result = gson.fromJson(send("POST", relUrl, body), JsonObject.class);
                    result.addProperty("Status", SUCCESS);
                    setTokenValue(result.getAsJsonObject("LocalToken2").get("AccessToken").getAsString());
                } catch (IOException e) {
                    result = new JsonObject();
                    result.addProperty("Status", FAILURE);
                    result.addProperty("Message", e.getMessage());
                }
                EventBus.getDefault().post(gson.fromJson(result, resultType));
            }
        }).start();
    }

    /**
     * Sends json (none when null) and returns the reply as text.
     */
    private static String send(String method, String relUrl, Object json) throws IOException {
        byte[] body = json == null ? null : new Gson().toJson(json).getBytes("UTF-8");
        return new String(request(method, url(relUrl), "application/json", body), "UTF-8");
    }

    /**
     * One exchange with the server, with the token and score headers. Returns the body of a 2xx
     * answer; otherwise throws with the server's message.
     */
    private static byte[] request(String method, URL url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            if (_token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + _token);
            }
            ScoreTracker.addScoreRequestHeader(connection);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            ScoreTracker.setCurrentTotal(connection);
            if (code < 200 || code > 299) {
                InputStream error = connection.getErrorStream();
                String message = error == null ? "" : IOUtils.toString(error, "UTF-8");
                throw new IOException(message.isEmpty() ? "HTTP " + code + " from " + url : message);
            }
            InputStream in = connection.getInputStream();
            byte[] reply = IOUtils.toByteArray(in);
            in.close();
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the answer to url into file through a temporary file, so a failure leaves no partial
     * file.
     */
    private static void download(URL url, File file) throws IOException {
        byte[] body = request("GET", url, null, null);
        File dir = file.getParentFile();
        // Several downloads may create the same folder at once: only a folder still missing fails.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
        File temp = File.createTempFile(file.getName(), ".tmp", dir);
        try {
            FileUtils.writeByteArrayToFile(temp, body);
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * relUrl under the base URL of the "Environment" preference: Prod (default), Dev or JLS.
     */
    private static URL url(String relUrl) throws IOException {
        String environment = PreferenceManager.getDefaultSharedPreferences(_context).getString("Environment", "Prod");
        int baseUrl = R.string.mobileapi_base_url_prod;
        if (environment.equals("Dev")) {
            baseUrl = R.string.mobileapi_base_url_dev;
        } else if (environment.equals("JLS")) {
            baseUrl = R.string.mobileapi_base_url_jls;
        }
        return new URL(_context.getString(baseUrl) + relUrl);
    }

    private static void broadcast(String action, String result, String dataItemType, String data, String userData) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(EXTRA_COMMAND, ACTION_PREFIX + action);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_DATAITEMTYPE, dataItemType);
        intent.putExtra(EXTRA_DATA, data);
        intent.putExtra(EXTRA_USERDATA, userData);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }
}
