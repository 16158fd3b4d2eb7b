package com.pelvalia.acousticlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * AcousticControllerObject is the starting point for using the acoustic communication library.
 * It encapsulates all the functionality you need to receive messages.
 */

public class AcousticControllerObject {

    // make an AcousticReceiver to listen for messages from within this package
    private BroadcastReceiver receiver = new AcousticReceiver(this);
    /**
     * Null with the no-argument constructor until setContext gives it. Start and stop both pass it
     * to LocalBroadcastManager and use it to start or stop the service.
     */
    private Context context = null;

    // which events the controller passes on to the user
    Boolean beatEnabled =false;
    Boolean longMsgEnabled =false;
    Boolean shortMsgEnabled =false;
    Boolean freqEnabled =false;


    /**
     * AcousticReceiver passes on a long message only when its length equals this exactly. With the
     * default 0, only empty messages would match.
     */
    int messageLength = 0;
    // for storing messages between loops
    public String lastMsg=null;

    /**
     * Constructor
     */
    public AcousticControllerObject(){

    };


    /**
     * Constructor
     * @param context. set this to be your current context.
     * @param messageLength, give the filter a message length to listen for.
     */
    public AcousticControllerObject(Context context, int messageLength) {
        this.context = context;
        this.messageLength = messageLength;
    }

    /**
     * Update the length of the message your looking for.
     * This is useful if you are filtering by length of message.
     * @param length the number of characters of the message.
     */
    public void changeMsgLength(int length){
        this.messageLength = length;
    }

    /**
     * Set the context to listen with, if the object was made with the no-argument constructor.
     * Call this before starting the service.
     * @param context set this to be your current context.
     */
    public void setContext(Context context){
        this.context = context;
    }


    /**
     * void shortMsgRcvd(int msg)
     * This is called if an integer value is received.
     * Overwrite this method to use it.
     * @param msg the message in an int
     */
    public void shortMsgRcvd(int msg){};


    /**
     * This is called if an string value is received.
     * This method is only called when a new message matching the message filter is detected.
     * Overwrite this method to use it.
     * @param msg the message in an String
     */
    public void longMsgRcvd(String msg){};


    /**
     * This is called if the frequency of the leading tone changes.
     * Overwrite this method to use it.
     * @param freq the frequency of the leading tone
     */
    public void freqDetected(Double freq){};


    /**
     * This is called when a new beat is detected.
     * Overwrite this method to use it.
     * @param beat the detected beat
     */
    public void beatDetected(Double beat){};


    /**
     * Call this in your code when you want to start listening for messages.
     * The service reads the license key from the manifest.
     * @param beat if you want to listen for beats
     * @param longMsg if you want to listen for long messages
     * @param shortMsg if you want to listen for short messages
     * @param freq if you want to frequency messages
     */

    public void startAcousticService(Boolean beat, Boolean longMsg, Boolean shortMsg, Boolean freq){


        // make sure we are listening for broadcast messages from the AcousticControllerService
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.pelvalia.commlib.ACSNOTIFICATION"));


        // cache if you want to listen for events or not. will be used later in filtering.
        beatEnabled =beat;
        // These cached flags are checked again in AcousticReceiver, so an event type turned off
        // here is dropped even if the service broadcasts it. The receiver is registered before the
        // service starts so the first broadcasts are not missed.
        longMsgEnabled =longMsg;
        shortMsgEnabled =shortMsg;
        freqEnabled =freq;

        // create the intent to send to the service
        Intent intent = new Intent(context, AcousticControllerService.class);

        //set flags to listen for specific events
        intent.putExtra(AcousticControllerService.ACSBEATDETECTED, beat);
        // These keys match what onStartCommand reads. ACSRETWEETON is never set here, so the
        // service turns forwarding off.
        intent.putExtra(AcousticControllerService.ACSCH1LONGMSGRCVD,longMsg);
        intent.putExtra(AcousticControllerService.ACSCH1SHORTMSG, shortMsg);
        intent.putExtra(AcousticControllerService.ACSFREQCHANGED, freq);

        //start the service
        context.startService(intent);

        Log.d("DEBUG","starting service");

    }


    /**
     * Call this in your code when you want to stop listening for message to save battery life.
     **/
    public void stopAcousticService(){

        // stop listening for messages from controller service
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

        // make an intent so we can send a command the controller service
        Intent intent = new Intent(context, AcousticControllerService.class);

        //stop the service
        context.stopService(intent);

        Log.d("DEBUG", "stopping service");
    }


}
