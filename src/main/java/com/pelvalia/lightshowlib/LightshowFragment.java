/*
 * Turns notifications from AcousticControllerService into a light display on one image view:
 * background colors, timed flashes and particle bursts. onStart tells the service which
 * notifications to send. While the fragment is resumed, a local broadcast receiver reads each
 * notification's command extra and hands it to beatDetected, chn1ShortMessageReceived or
 * chn1MessageReceived. The current color is kept in the static viewBgColor, which a flash returns
 * to and onCreateView reapplies. All delayed runnables go through one main-looper handler, so
 * onDestroy can cancel them together before telling the service to stop beat notifications.
 */
package com.pelvalia.lightshowlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.pelvalia.acousticlib.AcousticControllerService;

public class LightshowFragment extends Fragment {


    /**
     * Bound in onCreateView; every color change and flash paints this view's background.
     */
    ImageView imageV1;
    /**
     * Static, so the last chosen color is shared by every instance and outlives a recreated view;
     * a flash ends on it and onCreateView applies it.
     */
    static int viewBgColor;
    View rootView;
    int lightCtr = 0;
    int loopCtr = 0;
    /**
     * True while a timerRunnable chain is running; callers check it so a second chain is not
     * started alongside the first.
     */
    Boolean flashing = false;
    /**
     * Phase of the flash: true means the next tick paints black, false means it restores
     * viewBgColor.
     */
    Boolean flash = true;
    /**
     * Ticks done in the current flash; reset to 0 when the flash ends.
     */
    int timerCtr = 0;
    /**
     * Bound to the main looper, so every runnable posted here, flash and light sequence alike,
     * runs on the UI thread.
     */
    Handler timerHandler = new Handler(Looper.getMainLooper());
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            flashing = true;
            if (flash)
                imageV1.setBackgroundColor(Color.rgb(0, 0, 0));
            else
                imageV1.setBackgroundColor(viewBgColor);
            flash = !flash;

            // The post-increment compares the old value: ticks with counts 0 to 49 each repost, so
            // a flash is 51 ticks about 100 ms apart, roughly five seconds, and the last tick
            // restores the color and clears the state.
            if(timerCtr++ < 50) {
                timerHandler.postDelayed(this, 100);
            } else {
                // Restores the stored color whatever phase the last toggle left, so the flash
                // never ends on black unless the stored color is black.
                imageV1.setBackgroundColor(viewBgColor);
                timerCtr = 0;
                flashing = false;
            }
        }
    };
    /**
     * Read from the arguments in onCreate and forwarded to the service as the retweet flag on
     * start and on destroy.
     */
    Boolean reTweetEnabled;

    public LightshowFragment() {


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            // getBoolean also yields false when the bundle lacks the key.
            reTweetEnabled = args.getBoolean("reTweetEnabled");
        } else {
            reTweetEnabled = false;
        }


    }

    @Override
    public void onStart() {
        super.onStart();

        // Asks the service to start sending beat, long-message and short-message notifications.
        // retweet is forwarded from the arguments and defaults to false. Sent on every start, as
        // the activity restarts the service with its own flags when it comes back.
        Intent serviceIntent = new Intent(getActivity(), AcousticControllerService.class);
        serviceIntent.putExtra("com.pelvalia.commlib.action.beatDetected", true);
        serviceIntent.putExtra("com.pelvalia.commlib.action.chn1MessageReceived", true);
        serviceIntent.putExtra("com.pelvalia.commlib.action.chn1ShortMessageReceived", true);
        serviceIntent.putExtra("com.pelvalia.commlib.action.retweet", reTweetEnabled);
        getActivity().startService(serviceIntent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_lightshow, container, false);
        imageV1 = rootView.findViewById(R.id.imageView);
        // Reapplies the stored color so a recreated view shows the last color instead of the
        // layout's own.
        imageV1.setBackgroundColor(viewBgColor);

        return rootView;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts reach this fragment only between onResume and onPause; anything sent while
        // paused is not delivered to it.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("com.pelvalia.commlib.ACSNOTIFICATION"));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the flash and the light sequence, which would otherwise keep posting themselves.
        timerHandler.removeCallbacksAndMessages(null);

        Intent serviceIntent = new Intent(getActivity(), AcousticControllerService.class);
        // Beat notifications are switched off, while long and short message notifications stay
        // requested.
        serviceIntent.putExtra("com.pelvalia.commlib.action.beatDetected", false);
        serviceIntent.putExtra("com.pelvalia.commlib.action.chn1MessageReceived", true);
        serviceIntent.putExtra("com.pelvalia.commlib.action.chn1ShortMessageReceived", true);
        serviceIntent.putExtra("com.pelvalia.commlib.action.retweet", reTweetEnabled);
        getActivity().startService(serviceIntent);

        Log.d("DEBUG", "destroy called");

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Double result_beat = 0.0;
            Double result_freq = 0.0;
            String message;
            int tone;
            String command = intent.getStringExtra("com.pelvalia.commlib.command");

            if(command.equals("com.pelvalia.commlib.action.beatDetected"))
                result_beat = intent.getDoubleExtra("com.pelvalia.commlib.result", 0);
            if(command.equals("com.pelvalia.commlib.action.chn1MessageReceived"))
                message = intent.getStringExtra("com.pelvalia.commlib.result");
            if(command.equals("com.pelvalia.commlib.action.chn1FrequencyChangedWithValue"))
                result_freq = intent.getDoubleExtra("com.pelvalia.commlib.result", 0);
            if(command.equals("com.pelvalia.commlib.action.chn1ShortMessageReceived"))
                tone = intent.getIntExtra("com.pelvalia.commlib.result", 0);

            // Only beat, short-message and long-message commands reach a handler; any other
            // command, a frequency change included, goes no further.
            switch (command) {

                case "com.pelvalia.commlib.action.beatDetected":
                    beatDetected(result_beat);
                    break;

                case "com.pelvalia.commlib.action.chn1ShortMessageReceived":
                    chn1ShortMessageReceived(intent.getIntExtra("com.pelvalia.commlib.result", 0));
                    break;

                case "com.pelvalia.commlib.action.chn1MessageReceived":
                    chn1MessageReceived(intent.getStringExtra("com.pelvalia.commlib.result"));
                    break;

            }



        }
    };

    /**
     * Sets the background from tone codes 1 to 9 and stores it in viewBgColor, then starts a flash
     * unless one is running. Tones 4 and 9 both give black; any other code leaves the color as it
     * is but can still start a flash.
     */
    public void chn1ShortMessageReceived(final int tone)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (tone) {
                    case 1:
                        imageV1.setBackgroundColor(Color.rgb(255, 0, 0));
                        // Reading the color back from the drawable stores exactly what the view
                        // shows, so the flash and onCreateView restore it.
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 2:
                        imageV1.setBackgroundColor(Color.rgb(114, 0, 255));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 3:
                        imageV1.setBackgroundColor(Color.rgb(18, 255, 0));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 4:
                        imageV1.setBackgroundColor(Color.rgb(0, 0, 0));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 5:
                        imageV1.setBackgroundColor(Color.rgb(0, 182, 241));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 6:
                        imageV1.setBackgroundColor(Color.rgb(255, 255, 255));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 7:
                        imageV1.setBackgroundColor(Color.rgb(0, 18, 255));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 8:
                        imageV1.setBackgroundColor(Color.rgb(255, 102, 0));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                    case 9:
                        imageV1.setBackgroundColor(Color.rgb(0, 0, 0));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                        break;
                }

                // A running flash is not restarted; it picks up the new color on its next
                // restoring tick.
                if(!flashing) {
                    timerHandler.postDelayed(timerRunnable, 0);
                }
            }
        });
    }

    /**
     * Steps through five colors, each held six seconds with a flash, then starts over after a
     * two-second pause. pos seeds both counters: with pos 0, counts 1 to 5 set colors, count 6
     * only flashes, and the pass restarts while loopCtr is 0, 1 and 2, so four passes run in all;
     * a larger pos skips steps and restarts.
     */
    public void startLightSequence(final int pos)
    {

        lightCtr = pos;
        loopCtr = pos;


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // lightCtr is already incremented inside this branch, so it is 1 to 6 here; step 6
                // sets no color but still flashes and waits six seconds.
                if(lightCtr++ < 6){

                    if(lightCtr == 1) {
                        imageV1.setBackgroundColor(Color.rgb(234, 24, 189));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                    }

                    if(lightCtr == 2) {
                        imageV1.setBackgroundColor(Color.rgb(0, 255, 0));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                    }
                    if(lightCtr == 3) {
                        imageV1.setBackgroundColor(Color.rgb(0, 0, 255));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                    }

                    if(lightCtr == 4) {
                        imageV1.setBackgroundColor(Color.rgb(255,255,0));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                    }
                    if(lightCtr == 5) {
                        imageV1.setBackgroundColor(Color.rgb(234,24,189));
                        viewBgColor = ((ColorDrawable)imageV1.getBackground()).getColor();
                    }

                    if(!flashing)
                        timerHandler.postDelayed(timerRunnable, 0);
                    timerHandler.postDelayed(this, 6000);
                }
                else
                if(loopCtr++ < 3) {
                    // Resetting to 0 makes the next run begin again at step 1; once loopCtr
                    // reaches 3 nothing is reposted and the last color stays.
                    lightCtr = 0;
                    timerHandler.postDelayed(this, 2000);
                }
            }
        });
    }

    /**
     * Energy bands scale with ethresh. With ethresh 4, energy below 400 shows nothing, 400–999
     * gives size 0.1, 1000–1999 gives 0.8, and 2000 or above gives 1.8.
     */
    public void beatDetected(final double energy) {

        try {
        // The view and activity are fetched before posting; if the fragment has no activity these
        // calls throw and the outer catch logs instead.
        final View vptr = getActivity().findViewById(R.id.imageView);
        final Activity act = getActivity();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int ethresh;
                float particleSize = 0;

                // The product name picks an energy scale; with ethresh 1 the bands become below
                // 100 nothing, 100 to 249 size 0.1, 250 to 499 size 0.8, and 500 or more size 1.8.
                if (Build.PRODUCT.contains("surnia"))
                    ethresh = 1;
                else if (Build.PRODUCT.contains("lux"))
                    ethresh = 2;
                else
                    ethresh = 4;

                // too weak a beat shows no particles at all
                if (energy < ethresh*100) return;
                else if (energy < ethresh*250) particleSize = 0.1f;
                else if (energy < ethresh*500) particleSize = 0.8f;
                else particleSize = 1.8f;

                try {
                    // A system of at most 50 particles, each living 500 ms, emits 25 particles
                    // once from the image view; each grows from scale 0.1 to the chosen size over
                    // the first second and fades between one and three seconds.
                    new ParticleSystem(act, 50, R.drawable.particle, 500)
                        .setSpeedRange(0.2f, 0.5f)
                        .addModifier(new ScaleModifier(0.1f, particleSize, 0, 1000))
                        .addModifier(new AlphaModifier(255, 0, 1000, 3000))
                        .oneShot(vptr, 25);
                } catch (Exception e1) {
                    // A failure while building or firing the burst is only logged, and later beats
                    // still get their own bursts.
                    Log.d("DEBUG", "particle error");

                }

            }

            });
        } catch (Exception e) {
            Log.d("DEBUG", "view error");
        }




    }

    /**
     * Accepts exactly nine characters as three 3-digit decimal fields: 255128000 gives red 255,
     * green 128, blue 0. Other lengths and any field above 255 are ignored; non-digit text makes
     * parseInt throw out of this method.
     */
    public void chn1MessageReceived(String message) {

        if(message.length() == 9) {

            final int red, grn, blu;
            red = Integer.parseInt(message.substring(0,3));
            grn = Integer.parseInt(message.substring(3,6));
            blu = Integer.parseInt(message.substring(6,9));
            Log.d("DEBUG", "in chn1 msg, rgb = " + red + " " + grn + " " + blu);
            if(red <= 255 && grn <= 255 && blu <= 255) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // viewBgColor is not updated, so a later flash ends on the previously
                        // stored color rather than this one.
                        imageV1.setBackgroundColor(Color.rgb(red, grn, blu));

                    }
                });

            }
        }


    }


}
