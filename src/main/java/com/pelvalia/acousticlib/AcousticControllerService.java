package com.pelvalia.acousticlib;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gets tone callbacks, drops repeats and disabled event types, and sends the rest as local
 * broadcasts on ACSNOTIFICATION. Each broadcast carries EXTRA_COMMAND plus an EXTRA_RESULT whose
 * type depends on the command.
 */
public class AcousticControllerService extends Service implements AcousticListener {

    // use to set the type of messages this filter allows through.
    public static final String ACSNOTIFICATION = "com.pelvalia.commlib.ACSNOTIFICATION";
    public static final String ACSBEATDETECTED = "com.pelvalia.commlib.action.beatDetected";
    public static final String ACSCH1LONGMSGRCVD = "com.pelvalia.commlib.action.chn1MessageReceived";
    public static final String ACSCH1SHORTMSG = "com.pelvalia.commlib.action.chn1ShortMessageReceived";
    public static final String ACSFREQCHANGED  = "com.pelvalia.commlib.action.chn1FrequencyChangedWithValue";
    public static final String ACSRETWEETON  = "com.pelvalia.commlib.action.retweet";


    // extras carrying the command and the result of a notification
    public static final String EXTRA_COMMAND  = "com.pelvalia.commlib.command";
    public static final String EXTRA_RESULT = "com.pelvalia.commlib.result";

    // keeping track of the last return received as we only broadcast this to the listener if the last msg is different to the current message
    static double lastBeat =0.0;
    /**
     * These are static, so the last values and flags outlive a service instance within the
     * process. A value equal to the one last seen before a restart is still suppressed.
     */
    static double lastFreq= 0.0;
    static int lastShortMsg =0;
    static String lastLongMsg =" ";

    // what messages we are expecting. if these variables are false, we will not broadcast these messages
    static boolean beatEnabled =false;
    /**
     * Replaced only by a start command that carries extras. A missing extra counts as false.
     */
    static boolean longMsgEnabled=false;
    static boolean shortMsgEnabled =false;
    static boolean freqEnabled =false;
    static boolean retweetEnabled =false;

    // returned from onStartCommand; the service is not restarted after being killed.
    int startMode = START_NOT_STICKY;


    // we don't use this
    IBinder binder = null;

    // returned from onUnbind
    boolean allowRebind = false;

    // background task that processes the tones
    AcousticDecoder toneTask;



    /**
     * Checks the license and the microphone permission, then starts the tone task.
     * @param intent, intent sent to the service
     * @param flags start flags
     * @param startId a unique integer token identifying this start request.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("DEBUG","service is starting ");
        // If the license check or the microphone check fails, only a toast is shown and no tone
        // task is attached or run.
        if (!isLicensed()) {
            Toast.makeText(getApplicationContext(),"acoustic service is not licensed!!!", Toast.LENGTH_LONG).show();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(getApplicationContext(),"microphone permission is required!!!", Toast.LENGTH_LONG).show();
        } else {


            // if a message was sent to the service in the intent
            if(intent!=null){

                // apply it to the correct flags
                Bundle bundle = intent.getExtras();



                if(bundle!=null) {

                    freqEnabled =bundle.getBoolean(AcousticControllerService.ACSFREQCHANGED, false);
                    beatEnabled =bundle.getBoolean(AcousticControllerService.ACSBEATDETECTED, false);
                    shortMsgEnabled =bundle.getBoolean(AcousticControllerService.ACSCH1SHORTMSG, false);
                    longMsgEnabled =bundle.getBoolean(AcousticControllerService.ACSCH1LONGMSGRCVD, false);
                    retweetEnabled =bundle.getBoolean(AcousticControllerService.ACSRETWEETON, false);

                }

            }

            // The listener and forwarding flag are set before execute, so the first callbacks
            // already go to this service.
            toneTask = AcousticDecoder.getInstance();
            toneTask.setListener(this);
            toneTask.setForwarding(retweetEnabled);

            // Any exception from execute is taken to mean processing is already running, and is
            // only logged.
            try {
                toneTask.execute();
            } catch (Exception e) {
                Log.d("DEBUG", "tone proc already running");
            }

        }

        return startMode;
    }


    /**
     * Binding is not supported; no binder is returned.
     * @param intent, the intent
     * @return Return the communication channel to the service.
     */

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called when all clients have unbound with unbindService()
     * @param intent, the intent.
     * @return Return true if you would like to have the service's onRebind(Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return allowRebind;
    }

    /**
     * Called when a client is binding to the service with bindService(),
     * after onUnbind(Intent) has already been called
     * @param intent The Intent that was used for the ongoing binding to this service.
     */
    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

        Log.d("DEBUG","stopping service");
        if (toneTask !=null) {
            toneTask.cancel(true);
        }
    }

    /**
     * Event tells us when a beat is receive
     * @param beat, the detected beat
     */

    @Override
    public void beatDetected(double beat) {
        // broadcast to controller only if it a new beat
        if ((lastBeat!=beat) &&(beatEnabled==true)) {
            // lastBeat is updated even when beats are disabled, so turning beats on later does not
            // resend the current value.
            broadcastMsg(ACSBEATDETECTED, beat);
        }
        // reset beat
        lastBeat=beat;
    }

    /**
     * broadcast double values
     * @param command, a string identifying the type of message
     * @param value a number
     */
    public void broadcastMsg(String command, double value) {

        // Receivers match on the ACSNOTIFICATION action. The overload decides the extra's type,
        // and AcousticReceiver reads double for beat and frequency, int for short and String for
        // long messages. Any other type is read as the default.
        Intent intent = new Intent(getApplicationContext(), AcousticControllerService.class);

        intent.setAction(ACSNOTIFICATION);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_RESULT, value);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }


    /**
     * broadcast intents
     * @param command, a string identifying the type of message
     * @param value a number
     */
    public void broadcastMsg(String command, int value) {

        Intent intent = new Intent(getApplicationContext(), AcousticControllerService.class);

        intent.setAction(ACSNOTIFICATION);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_RESULT, value);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }


    /**
     * broadcast isntents
     * @param command, a string identifying the type of message
     * @param value a string
     */
    public void broadcastMsg(String command, String value) {

        Intent intent = new Intent(getApplicationContext(), AcousticControllerService.class);

        intent.setAction(ACSNOTIFICATION);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_RESULT, value);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }



    /**
     * Called if the frequency changes
     * @param value, the frequency.
     */

    @Override
    public void chn1FrequencyChangedWithValue(double value) {



        // broadcast change
        if ((lastFreq!=value)&&(freqEnabled==true)) {
            broadcastMsg(ACSFREQCHANGED,value);
        }

        // store last frequency
        lastFreq=value;

    }

    /**
     * Called if the message flag is set and the new message is broadcasted
     * @param value, messages
     */
    @Override
    public void chn1MessageReceived(String value) {

        // if its a new message, broadcast. We only broadcast if the flag is set

        if ((!lastLongMsg.equalsIgnoreCase(value))&&(longMsgEnabled==true)) {
            broadcastMsg(ACSCH1LONGMSGRCVD,value);
        }

        // store last message
        lastLongMsg =value;

    }

    /**
     * Called if the short message flag is set and the new message is broadcasted
     * @param value, the short message.
     */

    @Override
    public void chn1ShortMessageReceived(int value) {
        // if its a new message broadcast. We only broadcast if the flag is set
        if ((lastShortMsg!=value)&&(shortMsgEnabled==true)) {
            broadcastMsg(ACSCH1SHORTMSG,value);
        }

        // store last short message
        lastShortMsg =value;

    }



    private String decryptLicense(String encryptedLicense){

        // this is the key to encrypt the license.
        String privateKey = "LICENSE_KEY_SEED";

        // sha1Hex gives 40 hex characters, and decryptAES keeps the first 16 as a 16-byte AES key.
        String hashKey = sha1Hex(privateKey);

        // initialisation vector, 16 characters long.
        String initVector = "LICENSE_IV_16CHR";

        // grab the license data
        String licenseData=null;

        // decrypt the license using AES algoritum.
        try{
            // Any failure leaves licenseData null, which isLicensed treats as unlicensed.
            licenseData = decryptAES(hashKey, initVector,encryptedLicense);


        }catch(Exception  e){

            Log.d("DEBUG","license cannot decrypt ");

        }

        return licenseData;
    }

    @Nullable
    private static String sha1Hex(String s){
        try{
            // grab a standard digester
            MessageDigest sha1digester = MessageDigest.getInstance("SHA-1");
            // turn string into a byte array
            sha1digester.update(s.getBytes("UTF-8"));
            // use standard digester to digest byte array.
            final byte[] digestBytes = sha1digester.digest();
            // turn bits into hex.
            final StringBuilder sb = new StringBuilder();
            for (byte b : digestBytes) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a leading zero. For
                // example 0x0a becomes "10a", then "0a".
                sb.append(
                        Integer.toString(
                                (b & 0xff) + 0x100,
                                16
                        ).substring(1)
                );
            }
            return sb.toString();
            // handle decoder exceptions
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    public static String decryptAES(String keyStr, String IV, String encryptedText) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The length counts characters but copies bytes. A key under 16 characters gives a short
        // key that AES rejects, and CBC needs a 16-byte IV.
        byte[] keyBytes = Arrays.copyOf(keyStr.getBytes(),
                Math.min(keyStr.length(), 16));
        byte[] ivBytes = Arrays.copyOf(IV.getBytes(),
                Math.min(IV.length(), 16));
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));

        // this is the string to use
        byte[] original = cipher.doFinal(Base64.decode(encryptedText,Base64.DEFAULT));

        return new String(original);



    }

    public static String encryptAES(String keyStr, String IV, String original) {
        try {
            byte[] keyBytes = Arrays.copyOf(keyStr.getBytes(),
                    Math.min(keyStr.length(), 16));
            byte[] ivBytes = Arrays.copyOf(IV.getBytes(),
                    Math.min(IV.length(), 16));


            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            byte[] sourceBytes = cipher.doFinal(original.getBytes());

            // DEFAULT inserts line breaks, and decryptAES's DEFAULT decoding accepts them.
            return Base64.encodeToString(sourceBytes,Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private Boolean isLicensed() {

        // A missing metadata bundle keeps this placeholder. A missing acsLicenseKey gives null,
        // and decryption then fails.
        String encryptedLicense = "dummy";

        // Get encrypted license from manifest
        try {
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(
                    getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            encryptedLicense = bundle.getString("acsLicenseKey");

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DEBUG", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("DEBUG", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // decipher the license
        String licenseData = decryptLicense(encryptedLicense);

        // if the dencryption worked continue
        if(licenseData!=null) {

            // split the result
            String[] license = licenseData.split(" ");

            // if we don't have something that looks like a package followed by a date return false
            if (license.length != 2) {

                // The decrypted text must be exactly two space-separated fields: the package name,
                // matched ignoring case, and a yyyy-MM-dd expiry date.
                return false;

            } else {

                // fill the license fields
                String package2validate = license[0];
                String expirationDateStr = license[1];

                // check if the package in the license matches the expected package
                Boolean validPackage = package2validate.equalsIgnoreCase(getApplicationContext().getPackageName());

                // check if the license hasn't expired
                if (validPackage) {
                    try {
                        SimpleDateFormat expirationDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date today = new Date();

                        //string to date
                        Date date2check = expirationDate.parse(expirationDateStr);

                        // The parsed date is midnight at the start of that day, so a license
                        // already fails during its expiry day. An unparseable date also counts as
                        // unlicensed.
                        if (date2check.before(today)) {
                            return false;
                        } else {
                            return true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }

        // implicit no
        return false;
    }



}
