/*
 * Abstract base activity for a game: it hosts every game screen in one fragment container, shows
 * the player's running total in the action bar and opens the leaderboards. On first creation it
 * asks the subclass for its opening screen and starts an async fetch of the total. It registers on
 * the default EventBus in onCreate or onStart and unregisters in onStop, so a ScoreChange event
 * rebuilds the options menu, whose title is read from ScoreTracker. Tapping the score opens a nav
 * menu for the leaderboards gallery, and that menu's selection comes back through
 * onNavMenuItemSelected to open a LeaderboardFragment.
 */
package com.pelvalia.gameslib.common;

import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.pelvalia.gameslib.R;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.Repositories.MetricRepository;
import com.pelvalia.mobileapilib.models.NavMenuItem;
import com.pelvalia.mobileapilib.models.ScoreChange;
import com.pelvalia.mobileapilib.models.ScoreTracker;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class GameActivity extends AppCompatActivity
        implements NavMenuFragment.OnNavMenuItemSelectedListener {

    private static final String LEADERBOARD_CONTENT_GALLERY_KEY = "Leaderboards";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupActionBar calls requestWindowFeature, which Android only accepts before content is
        // added, so it has to run ahead of setContentView.
        setupActionBar();
        setContentView(R.layout.activity_games_main);
        // A recreated activity gets its screens back from the saved state.
        if(savedInstanceState == null) {
            showFirstFragment();
        }

        if(savedInstanceState == null) {
            // Registering before the score request lets events posted after the request reach this
            // activity; onStart then sees it registered and skips a second registration.
            EventBus.getDefault().register(this);
            // Get the total points the members has already accumulated
            MetricRepository.getMyTotalScoreAsync(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // The check lets both onStop and onDestroy call this without unregistering an instance
        // that is not registered.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu_total_score, menu);

        MenuItem _myScoreMenu = menu.findItem(R.id.myScoreMenuItem);
        // "%03d" pads to at least three digits: a total of 7 shows "007", while 1234 stays "1234".
        String myScore = String.format(Locale.US, "%03d", ScoreTracker.getCurrentTotal());
        _myScoreMenu.setTitle(myScore);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean result;
        if (id == R.id.myScoreMenuItem)
        {
            // This caller string and key are the ones onNavMenuItemSelected matches, so a choice
            // made in this menu comes back here.
            NavMenuFragment frag = NavMenuFragment.newInstance("menu-type-content-gallery", LEADERBOARD_CONTENT_GALLERY_KEY);
            switchFragment(frag, "LeaderboardMenuFrag");
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    public void switchFragment(Fragment fragment, String tag) {
        switchFragment(fragment, tag, true);
    }

    /**
     * Replaces the content of game_container, with slide animations for both directions. When
     * includeInBS is true the transaction goes on the back stack under the tag, so Back restores
     * the previous screen with the pop animations. includeInBS is a boxed Boolean, so it must not
     * be null.
     */
    public void switchFragment(Fragment fragment, String tag, Boolean includeInBS) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.anim.fragment_slide_left_in,  // enter
                R.anim.fragment_slide_left_out,  // exit
                R.anim.fragment_slide_right_in,   // popEnter
                R.anim.fragment_slide_right_out  // popExit
        );

        ft.replace(R.id.game_container, fragment, tag);
        if(includeInBS) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    private void setupActionBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // Hide title
            actionBar.setDisplayShowTitleEnabled(false);

            Drawable bgDrawable = ContextCompat.getDrawable(this,
                    R.drawable.appheader_130h);
            actionBar.setBackgroundDrawable(bgDrawable);
        }
    }

    @Override
    public void onBackPressed() {
        // Whenever the back stack count is zero after the default handling, the activity finishes.
        super.onBackPressed();
        FragmentManager fragmentManager = getSupportFragmentManager();
        int bsEntryCount = fragmentManager.getBackStackEntryCount();
        if(bsEntryCount == 0) {
            finish();
        }
    }

    @Override
    public void onNavMenuItemSelected(String caller, String key, NavMenuItem menuItem) {
        // Only the content-gallery caller with the leaderboards key is handled; any other
        // selection is ignored.
        switch (caller)
        {
            case "menu-type-content-gallery":
                switch(key)
                {
                    case LEADERBOARD_CONTENT_GALLERY_KEY:
                        // LinkURL is passed as the serialized page that LeaderboardFragment parses
                        // with Gson.
                        LeaderboardFragment frag = LeaderboardFragment.newInstance(menuItem.LinkURL);
                        switchFragment(frag, "LeaderboardFrag");
                        break;
                }
                break;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onNewScoreAvailable(ScoreChange newScore) {
        // Rebuilding the options menu makes onCreateOptionsMenu read the updated ScoreTracker
        // total.
        invalidateOptionsMenu();
    }

    /**
     * Called only when there is no saved state; the subclass puts its opening screen into
     * game_container.
     */
    protected abstract void showFirstFragment();
}
