/*
 * Robolectric tests that drive the app from its home screen into the memory match and unscramble
 * games, their score screen, the action bar total and the leaderboard pages. Each screen test
 * starts with goHome and then openGame, which taps a home tile, reads the intent the main activity
 * asked to start and builds that game activity from it; both controllers are kept in fields so
 * tearDown can close them. A game's screens are found through the fragment in game_container,
 * waited on until it is resumed. Memory match is played by tapping tiles and letting the main
 * looper run their delayed flips. Unscramble boards are checked by drawing them onto a recording
 * canvas and comparing one pixel per cell, and a 3x3 board is solved with a breadth first search.
 * Completed games are also checked against the requests StandInServer received.
 */
package com.torritor.circusapp;

import static com.torritor.circusapp.Screens.launch;
import static com.torritor.circusapp.Screens.waitFor;
import static com.torritor.circusapp.Screens.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalia.gameslib.R;
import com.pelvalia.gameslib.common.GameScoreFragment;
import com.pelvalia.gameslib.common.LeaderboardFragment;
import com.pelvalia.gameslib.matchgame.model.Card;
import com.pelvalia.gameslib.matchgame.model.PlayingCard;
import com.pelvalia.gameslib.matchgame.model.PlayingDeck;
import com.pelvalia.gameslib.matchgame.ui.MatchGameActivity;
import com.pelvalia.gameslib.matchgame.ui.MatchGameFragment;
import com.pelvalia.gameslib.unscramble.model.UnscrambleGame;
import com.pelvalia.gameslib.unscramble.ui.UnscrambleActivity;
import com.pelvalia.gameslib.unscramble.ui.UnscrambleFragment;
import com.pelvalia.gameslib.unscramble.ui.UnscrambleView;
import com.pelvalia.loginlib.LoginFragment;
import com.pelvalia.loginlib.SplashScreenFragment;
import com.pelvalia.menulib.NavMenuFragment;
import com.pelvalia.mobileapilib.eventBusMessages.AssetContentResponse;
import com.torritor.standin.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The games started from the home menu, their score screen, the total score and the leaderboards.
 * The screen is tall enough for every tile to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1280dp")
public class GamesTest {

    /**
     * Set by goHome and destroyed in tearDown; null in tests that never start the app.
     */
    private ActivityController<MainActivity> _main;
    /**
     * Set by openGame; a test that destroys the game itself sets this back to null so tearDown
     * does not run the lifecycle a second time.
     */
    private ActivityController<? extends AppCompatActivity> _game;

    @After
    public void tearDown() {
        // Null when no game was opened or when the test already destroyed it.
        if (_game != null) {
            // The game was resumed by setup, so it is taken down in lifecycle order.
            _game.pause().stop().destroy();
        }
        if (_main != null) {
            // Only destroy is needed here in the tests that open a game, because openGame has
            // already paused and stopped the main activity.
            _main.destroy();
        }
    }

    /** Starts the app, logs in (or registers a ghost through "Maybe later" for a null email) and goes home. */
    private void goHome(String email, String password) throws Exception {
        _main = launch();
        MainActivity main = _main.get();
        // The splash buttons exist only once the splash fragment is showing.
        waitForScreen(main, SplashScreenFragment.class);
        // A null email takes the "Maybe later" path, and the password is then ignored.
        if (email == null) {
            main.findViewById(R.id.splashScreen_LaterButton).performClick();
        } else {
            main.findViewById(R.id.splashScreen_LoginButton).performClick();
            // The email and password fields belong to the login fragment, so it must be showing
            // before they are filled in.
            waitForScreen(main, LoginFragment.class);
            ((TextView) main.findViewById(R.id.login_EmailEditText)).setText(email);
            ((TextView) main.findViewById(R.id.login_PasswordEditText)).setText(password);
            main.findViewById(R.id.login_EmailLoginButton).performClick();
        }
        // Both paths must end on the custom home screen before a tile can be tapped.
        waitForScreen(main, CustomHomeFragment.class);
    }

    /** Taps the home tile that links to link and starts the game it asks for, as the system would. */
    private <T extends AppCompatActivity> T openGame(String link, Class<T> type) throws Exception {
        Screens.tapTile(_main.get(), link);
        // Robolectric records the activity the main activity asked to start without starting it,
        // so the intent is taken from the shadow.
        Intent intent = shadowOf(_main.get()).getNextStartedActivity();
        // Fails the test if the tile starts a different activity than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Mirrors the system moving the home activity to the background while the game covers it.
        _main.pause().stop();
        // The recorded intent is passed on so the game receives whatever extras the tile put in
        // it; setup runs create, start and resume.
        ActivityController<T> game = Robolectric.buildActivity(type, intent).setup();
        // Stored before waiting, so tearDown still closes the game if the wait below fails.
        _game = game;
        // Each game is expected to open on its menu of levels or pages.
        waitForGameScreen(game.get(), NavMenuFragment.class);
        return game.get();
    }

    /** Taps the item of the menu showing in the activity. */
    private static void tapItem(AppCompatActivity activity, int position) throws Exception {
        // Looks up the menu list on the activity at call time, so it finds whichever menu fragment
        // is showing.
        Screens.tapItem((RecyclerView) activity.findViewById(R.id.navMenuItemlist), position);
    }

    /**
     * Waits until game_container holds a resumed fragment of that type and returns it; an empty
     * container fails isInstance, so the wait continues.
     */
    private static <T extends Fragment> T waitForGameScreen(AppCompatActivity activity, Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.game_container);
            return type.isInstance(f) && f.isResumed();
        });
        // Looked up again after the wait, since the condition only yields true or false.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.game_container));
    }

    /**
     * Throws ClassCastException for a view that is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // ---- Memory match

    private static int shownImage(RecyclerView tiles, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // is why the screen is configured tall enough for every tile.
        ImageView card = (ImageView) tiles.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_card);
        // Images are compared by the resource they were created from rather than by pixels.
        return shadowOf(card.getDrawable()).getCreatedFromResId();
    }

    /** Taps a tile and lets its flip, and those it causes, run to their end. */
    private static void tapTile(RecyclerView tiles, int position) {
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Advancing the looper clock by a second lets any delayed flip or turn-back posted by the
        // tap run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Turns up tiles that differ, each turning the one before back, then matches every pair, and
     * returns the score screen.
     */
    private static GameScoreFragment playMemoryMatch(MatchGameActivity activity, int tileCount) throws Exception {
        MatchGameFragment game = waitForGameScreen(activity, MatchGameFragment.class);
        RecyclerView tiles = (RecyclerView) game.getView().findViewById(R.id.rv_match_tiles);
        // The test reads the cards from the static game on MatchGameFragment and treats card i as
        // the card at adapter position i.
        List<PlayingCard> cards = MatchGameFragment.game.getPlayingSet();
        assertEquals(tileCount, tiles.getAdapter().getItemCount());
        // The fourth card, the last of a four-column row, stays on the screen.
        assertTrue(tiles.findViewHolderForAdapterPosition(3).itemView.getRight() <= tiles.getWidth());
        // Every tile starts face down.
        for (int i = 0; i < tileCount; i++) {
            assertEquals(R.drawable.tile_topofcard, shownImage(tiles, i));
        }

        // First card after card 0 with a different suit; a pair is two cards of the same suit.
        int other = 1;
        while (cards.get(other).getSuit() == cards.get(0).getSuit()) {
            other++;
        }
        // First card after card 0 that shares its suit, that is, its pair.
        int partner = 1;
        while (cards.get(partner).getSuit() != cards.get(0).getSuit()) {
            partner++;
        }
        // Card 0 turns face up.
        tapTile(tiles, 0);
        assertEquals(cards.get(0).getImageResource(), shownImage(tiles, 0));
        // Turning up a card that does not match puts card 0 back face down while the new card
        // shows its face.
        tapTile(tiles, other);
        assertEquals(R.drawable.tile_topofcard, shownImage(tiles, 0));
        assertEquals(cards.get(other).getImageResource(), shownImage(tiles, other));
        // The same happens again: other turns back when partner is turned up.
        tapTile(tiles, partner);
        assertEquals(R.drawable.tile_topofcard, shownImage(tiles, other));
        // With partner already face up, turning card 0 up again completes the first pair.
        tapTile(tiles, 0);
        assertTrue(cards.get(0).isMatched() && cards.get(partner).isMatched());

        // For each unmatched card i, scans forward for the next unmatched card of the same suit;
        // the inner loop stops as soon as i is matched.
        for (int i = 0; i < tileCount; i++) {
            for (int j = i + 1; j < tileCount && !cards.get(i).isMatched(); j++) {
                if (!cards.get(j).isMatched() && cards.get(j).getSuit() == cards.get(i).getSuit()) {
                    // Before each new pair, every matched card must still show its face, not the
                    // card back.
                    for (int k = 0; k < tileCount; k++) {
                        if (cards.get(k).isMatched()) {
                            assertEquals(cards.get(k).getImageResource(), shownImage(tiles, k));
                        }
                    }
                    tapTile(tiles, i);
                    tapTile(tiles, j);
                }
            }
        }
        // Matching the last pair is expected to move the game on to its score screen.
        return waitForGameScreen(activity, GameScoreFragment.class);
    }

    private static String pointsShown(GameScoreFragment score) throws Exception {
        TextView points = (TextView) score.getView().findViewById(R.id.gameScore_PointsEarnedText);
        // The points text is filled in after the score screen resumes, so the wait lasts until it
        // is not empty.
        waitFor("points", () -> points.getText().length() > 0);
        return points.getText().toString();
    }

    @Test
    @Config(qualifiers = "w320dp")
    public void memoryMatchDealsTheLevelsTilesAndScoresACompletedBoard() throws Exception {
        goHome(null, null);
        MatchGameActivity activity = openGame("learnAndEarn:memoryMatch", MatchGameActivity.class);
        // Level names as they appear in the completion request paths.
        String[] levels = {"Beginner", "Intermediate", "Advanced"};
        for (int level = 0; level < 3; level++) {
            tapItem(activity, level);
            // Tile count grows by four per level: 12, 16, then 20 at level 2.
            GameScoreFragment score = playMemoryMatch(activity, 12 + 4 * level);
            // Points are ten per level: level 2 gives "30".
            assertEquals(Integer.toString(10 * (level + 1)), pointsShown(score));
            assertTrue(StandInServer.received().contains("POST /prod/AppAction/CompleteMemoryMatch" + levels[level]));
            // Only after the beginner level, playing again must score the same 10 points.
            if (level == 0) {
                activity.findViewById(R.id.gameScore_PlayAgainButton).performClick();
                assertEquals("10", pointsShown(playMemoryMatch(activity, 12)));
            }
            // Next level returns to the menu, where the loop's next pass taps the following level.
            activity.findViewById(R.id.gameScore_NextLevelButton).performClick();
            waitForGameScreen(activity, NavMenuFragment.class);
        }
    }

    @Test
    public void everyDeckOfGamesInARowHoldsEachOfItsSuitsAsOnePair() {
        // Dealing is random, so 30 fresh decks are built and each is checked.
        for (int game = 0; game < 30; game++) {
            Set<PlayingCard.ValidSuit> suits = EnumSet.noneOf(PlayingCard.ValidSuit.class);
            for (Card card : new PlayingDeck(MatchGameActivity.ADVANCED).getCards()) {
                suits.add(((PlayingCard) card).getSuit());
            }
            // The number of distinct suits in an advanced deck must equal
            // MatchGameActivity.ADVANCED.
            assertEquals(MatchGameActivity.ADVANCED, suits.size());
        }
    }

    @Test
    public void theScoreScreenKeepsItsPointsWhenRecreated() throws Exception {
        goHome(null, null);
        MatchGameActivity activity = openGame("learnAndEarn:memoryMatch", MatchGameActivity.class);
        tapItem(activity, 0);
        assertEquals("10", pointsShown(playMemoryMatch(activity, 12)));
        // After recreate, _game.get() returns the new activity; the local activity refers to the
        // old one.
        _game.recreate();
        GameScoreFragment score = waitForGameScreen(_game.get(), GameScoreFragment.class);
        // Read directly rather than through pointsShown, so the points must already be on the
        // recreated screen once it is resumed.
        assertEquals("10", text(score.getView().findViewById(R.id.gameScore_PointsEarnedText)));
    }

    // ---- Unscramble

    /** The pictures the board draws, cell by cell. */
    private static List<Bitmap> drawnTiles(UnscrambleView board) {
        List<Bitmap> drawn = new ArrayList<>();
        // A Canvas subclass records the bitmap of each call to this drawBitmap overload, in
        // drawing order; other drawing calls are not recorded.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        return drawn;
    }

    private static int colour(Bitmap picture) {
        // Compares one sample pixel, one eighth across and halfway down, rather than whole
        // bitmaps.
        return picture.getPixel(picture.getWidth() / 8, picture.getHeight() / 2);
    }

    /** Waits for a shuffled board of that side whose cells show the gallery's numbered pictures and the gap. */
    private static UnscrambleGame waitForBoard(UnscrambleActivity activity, int side, String level) throws Exception {
        UnscrambleView board = (UnscrambleView) activity.findViewById(R.id.unscramble_view);
        // The game is read once; the wait only succeeds while the board still holds this same
        // object.
        UnscrambleGame game = board.getUnscrambleGame();
        // Holds once the game has side columns, is not solved and the board draws side * side
        // pictures.
        waitFor("board " + side, () -> game == board.getUnscrambleGame() && game.getWidth() == side
                && !game.isSolved() && drawnTiles(board).size() == side * side);
        assertEquals("DIFFICULTY: " + level, text(activity.findViewById(R.id.txtDifficulty)));
        List<Bitmap> drawn = drawnTiles(board);
        int[] tiles = game.getTiles();
        // The gap picture is found by reflection on R.drawable: "BEGINNER" gives tile_0_beginner.
        int gap = R.drawable.class.getField("tile_0_" + level.toLowerCase()).getInt(null);
        for (int i = 0; i < tiles.length; i++) {
            // The highest tile value marks the gap; any other value n is compared with the stub
            // server file tile_(n+1).png, so on a 3x3 board 8 is the gap and 0 is tile_1.png.
            Bitmap expected = tiles[i] == tiles.length - 1 ? BitmapFactory.decodeResource(board.getResources(), gap)
                    : BitmapFactory.decodeFile("stubs/server/data/assets/unscrambler/tile_" + (tiles[i] + 1) + ".png");
            assertEquals("cell " + i, colour(expected), colour(drawn.get(i)));
        }
        return game;
    }

    /** Drags the tile in that cell toward the gap, three quarters of a cell. */
    private static void drag(UnscrambleView board, int cell) {
        UnscrambleGame game = board.getUnscrambleGame();
        int gap = game.getCurrentlyEmptyTilePosition();
        // Cells are taken as square, each board width divided by the column count.
        float size = board.getWidth() / (float) game.getWidth();
        float x = (game.getColumnAt(cell) + 0.5f) * size;
        float y = (game.getRowAt(cell) + 0.5f) * size;
        // Signum gives a step of -1, 0 or 1 toward the gap; for a cell beside the gap only one of
        // dx and dy is nonzero. On a 300 pixel 3x3 board, cell 4 has its centre at (150,150) and
        // with the gap in cell 5 dx is 75 and dy is 0.
        float dx = Math.signum(game.getColumnAt(gap) - game.getColumnAt(cell)) * size * 0.75f;
        float dy = Math.signum(game.getRowAt(gap) - game.getRowAt(cell)) * size * 0.75f;
        // Down at the cell centre, a move halfway, then up three quarters of a cell toward the
        // gap.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Runs whatever the touch events posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cells to drag into the gap, one after another, that solve a 3x3 board (breadth first). */
    private static List<Integer> solution(int[] start) {
        // Maps each reached arrangement, keyed by Arrays.toString, to the arrangement it came
        // from; the start maps to null.
        Map<String, int[]> previous = new HashMap<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Value 8 is the gap, as in a 3x3 game's tiles.
        int[] solved = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        previous.put(Arrays.toString(start), null);
        queue.add(start);
        // Stops as soon as the solved arrangement has been reached; an unsolvable start would
        // empty the queue and remove would throw NoSuchElementException.
        while (!previous.containsKey(Arrays.toString(solved))) {
            int[] board = queue.remove();
            int gap = 0;
            while (board[gap] != 8) {
                gap++;
            }
            // Neighbours of the gap: the cells above and below, then left only when the gap is not
            // in column 0 and right only when it is not in column 2; -1 and out of range cells are
            // skipped below.
            for (int cell : new int[]{gap - 3, gap + 3, gap % 3 > 0 ? gap - 1 : -1, gap % 3 < 2 ? gap + 1 : -1}) {
                if (cell >= 0 && cell < 9) {
                    int[] next = board.clone();
                    // Dragging the tile in cell into the gap swaps the two, so the gap moves to
                    // cell.
                    next[gap] = board[cell];
                    next[cell] = 8;
                    // Each arrangement is queued once, keeping the first and therefore shortest
                    // path to it.
                    if (!previous.containsKey(Arrays.toString(next))) {
                        previous.put(Arrays.toString(next), board);
                        queue.add(next);
                    }
                }
            }
        }
        List<Integer> cells = new ArrayList<>();
        // Walks back from solved to the start; in each arrangement the gap sits where the dragged
        // tile came from, so that cell is the drag that produced it. Inserting at the front puts
        // the drags in playing order, and a solved start gives an empty list.
        for (int[] board = solved; previous.get(Arrays.toString(board)) != null; board = previous.get(Arrays.toString(board))) {
            int gap = 0;
            while (board[gap] != 8) {
                gap++;
            }
            cells.add(0, gap);
        }
        return cells;
    }

    @Test
    public void unscrambleSlidesTheGalleryPicturesAndScoresASolvedBoard() throws Exception {
        goHome(null, null);
        UnscrambleActivity activity = openGame("learnAndEarn:unscrambler", UnscrambleActivity.class);
        tapItem(activity, 0);
        waitForGameScreen(activity, UnscrambleFragment.class);
        UnscrambleView board = (UnscrambleView) activity.findViewById(R.id.unscramble_view);
        UnscrambleGame game = waitForBoard(activity, 3, "BEGINNER");

        int gap = game.getCurrentlyEmptyTilePosition();
        // Picks the neighbour in the same row: a gap in column 0 uses the cell to its right, any
        // other the cell to its left, so gap 3 gives cell 4 and gap 5 gives cell 4.
        int cell = gap % 3 == 0 ? gap + 1 : gap - 1;
        int tile = game.getTiles()[cell];
        drag(board, cell);
        // The dragged tile now sits where the gap was, and the gap has moved to the dragged cell.
        assertEquals(tile, game.getTiles()[gap]);
        assertEquals(cell, game.getCurrentlyEmptyTilePosition());

        // Next goes from 3x3 to 4x4 to 5x5 and then back to 3x3.
        activity.findViewById(R.id.btn_next).performClick();
        waitForBoard(activity, 4, "INTERMEDIATE");
        activity.findViewById(R.id.btn_next).performClick();
        waitForBoard(activity, 5, "ADVANCED");
        activity.findViewById(R.id.btn_next).performClick();
        game = waitForBoard(activity, 3, "BEGINNER");
        // A snapshot, so the comparison below still holds the old order if the array is changed in
        // place.
        int[] before = game.getTiles().clone();
        activity.findViewById(R.id.btn_reset).performClick();
        // Read again in case reset put a new game on the board.
        game = board.getUnscrambleGame();
        // Reset must give an unsolved board in a different order.
        assertFalse(game.isSolved() || Arrays.equals(before, game.getTiles()));

        for (int next : solution(game.getTiles().clone())) {
            drag(board, next);
        }
        assertTrue(game.isSolved());
        // Solving the beginner board scores 10 points and posts its completion.
        assertEquals("10", pointsShown(waitForGameScreen(activity, GameScoreFragment.class)));
        assertTrue(StandInServer.received().contains("POST /prod/AppAction/CompleteUnscramblerBeginner"));
    }

    /** Holds back the unscramble pictures, each on the thread delivering it, until released. */
    public static class PictureHold {
        final AtomicInteger held = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);

        /**
         * Priority 1 lets it see a response before subscribers of the default priority on the same
         * delivery thread.
         */
        @Subscribe(priority = 1)
        public void onPicture(AssetContentResponse picture) throws InterruptedException {
            if (picture.getExtras() != null && picture.getExtras().containsKey("sortOrder")) {
                held.incrementAndGet();
                release.await();
            }
        }
    }

    @Test
    public void theNextLevelStartsOnceWithAllItsOwnPictures() throws Exception {
        goHome(null, null);
        UnscrambleActivity activity = openGame("learnAndEarn:unscrambler", UnscrambleActivity.class);
        PictureHold pictures = new PictureHold();
        EventBus.getDefault().register(pictures);
        try {
            tapItem(activity, 0);
            waitForGameScreen(activity, UnscrambleFragment.class);
            // The beginner pictures are on their way to the screen when the next level is tapped.
            long end = System.currentTimeMillis() + 30000;
            // A 3x3 board needs 8 pictures, since the ninth cell is the gap drawn from a resource.
            while (pictures.held.get() < 8 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // The next level is chosen while the beginner pictures are still held.
            activity.findViewById(R.id.btn_next).performClick();
            pictures.release.countDown();
            UnscrambleView board = (UnscrambleView) activity.findViewById(R.id.unscramble_view);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Runs main looper tasks one at a time until the new game is no longer solved,
            // sleeping when the looper is idle so background threads can post their work.
            while (board.getUnscrambleGame().isSolved() && System.currentTimeMillis() < end) {
                if (looper.isIdle()) {
                    Thread.sleep(10);
                } else {
                    looper.runOneTask();
                }
            }
            // Exactly 16 pictures means a 4x4 board with no beginner pictures mixed in.
            assertEquals(16, drawnTiles(board).size());
            waitForBoard(activity, 4, "INTERMEDIATE");
        } finally {
            pictures.release.countDown();
            EventBus.getDefault().unregister(pictures);
        }
    }

    @Test
    public void aRecreatedUnscrambleScreenDealsItsLevelAgain() throws Exception {
        goHome(null, null);
        UnscrambleActivity activity = openGame("learnAndEarn:unscrambler", UnscrambleActivity.class);
        tapItem(activity, 1);
        waitForGameScreen(activity, UnscrambleFragment.class);
        waitForBoard(activity, 4, "INTERMEDIATE");
        _game.recreate();
        // The recreated activity comes from _game.get(), and it must deal the intermediate board
        // again.
        waitForBoard((UnscrambleActivity) _game.get(), 4, "INTERMEDIATE");
    }

    @Test
    public void leavingTheUnscrambleBoardBeforeItsPicturesArriveClosesItsProgressDialog() throws Exception {
        goHome(null, null);
        UnscrambleActivity activity = openGame("learnAndEarn:unscrambler", UnscrambleActivity.class);
        // Holding the pictures keeps the progress dialog open.
        PictureHold pictures = new PictureHold();
        EventBus.getDefault().register(pictures);
        try {
            tapItem(activity, 0);
            waitForGameScreen(activity, UnscrambleFragment.class);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Cleared after destroying so tearDown does not destroy the activity again.
            _game.pause().stop().destroy();
            _game = null;
            assertFalse(progress.isShowing());
        } finally {
            // Releases any delivery thread still waiting, and unregisters so later tests are not
            // held.
            pictures.release.countDown();
            EventBus.getDefault().unregister(pictures);
        }
    }

    // ---- Total score and leaderboards

    /** The leaderboard row (1 to 10) that shows that name, or 0. */
    private static int rowOf(View page, String name) {
        // Rows 1 to 10 are found by their tags; a row counts only if its bar is visible and its
        // label matches.
        for (int row = 1; row <= 10; row++) {
            if (page.findViewWithTag("scoreBar" + row).getVisibility() == View.VISIBLE
                    && name.equals(text(page.findViewWithTag("scoreLabel" + row)))) {
                return row;
            }
        }
        return 0;
    }

    /** Opens the leaderboard page at that position of the Leaderboards menu, once its scores and headers are shown. */
    private static View leaderboardPage(MatchGameActivity activity, int position, String name) throws Exception {
        tapItem(activity, position);
        View page = waitForGameScreen(activity, LeaderboardFragment.class).getView();
        // Waits until the name is in a row and both header images have drawables.
        waitFor("scores", () -> rowOf(page, name) > 0
                && ((ImageView) page.findViewById(R.id.leaderboardGuidanceHeader)).getDrawable() != null
                && ((ImageView) page.findViewById(R.id.leaderboardScoreHeader)).getDrawable() != null);
        return page;
    }

    @Test
    public void theServersTotalShowsInTheActionBarAndOpensTheLeaderboards() throws Exception {
        goHome("clown@circus.example", "Clown1!");
        MatchGameActivity activity = openGame("learnAndEarn:memoryMatch", MatchGameActivity.class);
        View score = activity.findViewById(R.id.myScoreMenuItem);
        // The action bar shows "000" until the server's total arrives.
        waitFor("total from the server", () -> !text(score).equals("000"));
        int total = Integer.parseInt(text(score));
        assertTrue(total >= 45);

        tapItem(activity, 0);
        pointsShown(playMemoryMatch(activity, 12));
        // Formatted to at least three digits: a total of 45 becomes "055".
        String earned = String.format("%03d", total + 10);
        waitFor("new total", () -> text(activity.findViewById(R.id.myScoreMenuItem)).equals(earned));

        // Tapping the total opens the leaderboards menu.
        activity.findViewById(R.id.myScoreMenuItem).performClick();
        waitForGameScreen(activity, NavMenuFragment.class);
        // The first page shows only the player's own total, in row 1 with no second row.
        View mine = leaderboardPage(activity, 0, "CIRCUS POINTS");
        assertEquals(Integer.toString(total + 10), text(mine.findViewById(R.id.leaderboardScoreTotal)));
        assertEquals(Integer.toString(total + 10), text(mine.findViewWithTag("scoreValue1")));
        assertEquals(View.GONE, mine.findViewWithTag("scoreBar2").getVisibility());

        // Expected score on each of the next two pages: the new total, then the 10 points just
        // earned.
        String[] expected = {Integer.toString(total + 10), "10"};
        for (int board = 0; board < 2; board++) {
            // Back returns to the leaderboards menu before the next page is opened.
            activity.onBackPressed();
            waitForGameScreen(activity, NavMenuFragment.class);
            View page = leaderboardPage(activity, board + 1, "COCO L.");
            int row = rowOf(page, "COCO L.");
            // The rank shown in a row equals that row's number.
            assertEquals(Integer.toString(row), text(page.findViewWithTag("rankValue" + row)));
            assertEquals(expected[board], text(page.findViewWithTag("scoreValue" + row)));
        }
    }
}
