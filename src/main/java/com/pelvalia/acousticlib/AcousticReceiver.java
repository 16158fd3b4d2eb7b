/*
 * Turns the service's local broadcasts into calls on the controller's overridable callbacks. The
 * controller registers it for the notification action when it starts the service. The command
 * extra of each broadcast picks a case, and the controller's per-event flags, set at start, decide
 * whether the callback runs. Long messages also pass a length and repeat filter that keeps its
 * state in the controller's lastMsg.
 */
package com.pelvalia.acousticlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AcousticReceiver extends BroadcastReceiver {

    final AcousticControllerObject owner;

    AcousticReceiver(AcousticControllerObject controller) {
        owner = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A command that matches no case is ignored.
        switch(intent.getStringExtra(AcousticControllerService.EXTRA_COMMAND)) {

            case AcousticControllerService.ACSBEATDETECTED:

                if (owner.beatEnabled){

                    // get the pulsating beat from the message
                    owner.beatDetected(intent.getDoubleExtra(AcousticControllerService.EXTRA_RESULT, 0.0));

                }
                break;

            case AcousticControllerService.ACSCH1LONGMSGRCVD:
                String msg = intent.getStringExtra(AcousticControllerService.EXTRA_RESULT);

                // if msg length matches and if its is  a new one.
                if ((msg.length() == owner.messageLength) && (!msg.equalsIgnoreCase(owner.lastMsg))) {
                    // lastMsg is updated before the flag check, so a message stays suppressed as a
                    // repeat even if long messages were off when it first came. Example: with
                    // messageLength 4, "ABCD" then "abcd" fires once, since the match ignores
                    // case.
                    owner.lastMsg = msg;

                    // don't return the message if flag os not set
                    if(owner.longMsgEnabled){
                        owner.longMsgRcvd(owner.lastMsg);
                    }
                }
                break;
            case AcousticControllerService.ACSFREQCHANGED:

                if (owner.freqEnabled){

                    // get the leading frequency
                    owner.freqDetected(intent.getDoubleExtra(AcousticControllerService.EXTRA_RESULT, 0.0));

                }
                break;
            case AcousticControllerService.ACSCH1SHORTMSG:
                if (owner.shortMsgEnabled){

                    // get a short message
                    owner.shortMsgRcvd(intent.getIntExtra(AcousticControllerService.EXTRA_RESULT, 0));

                }
                break;
        }

    }

}
