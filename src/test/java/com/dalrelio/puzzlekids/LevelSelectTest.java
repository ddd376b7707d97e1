/*
 * Robolectric tests of the level screen opened for a category. They cover paging through
 * thumbnails with arrows and swipes, Back, opening a new or a started level, and the rate, share
 * and more-games actions. The helpers open the activity with a category extra, find the current
 * page's grid by its first item id, run the pager's scroll frames by hand, click views by their
 * text, answer the newest alert dialog, and register a store activity for market links. Launched
 * intents are read from Robolectric's record and are never run.
 */
package com.dalrelio.puzzlekids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.dalrelio.puzzlekids.db.PuzzlePieceDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectTest {

    static MainActivity open(String category) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class)
                .putExtra("category", category);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the work posted during setup, so the pager's pages exist before the test
        // inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The grid of the pager's current page. */
    private static GridView currentGrid(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            // Pages next to the current one stay attached, so the current grid is the one whose
            // first id is currentItem * 4 + 1; page 6, for example, starts at 25.
            if (grid.getAdapter().getItemId(0) == pager.getCurrentItem() * 4 + 1) {
                return grid;
            }
        }
        throw new AssertionError("no grid for page " + pager.getCurrentItem());
    }

    /** Runs the frames of the pager's scrolling, which Robolectric doesn't draw. */
    private static void settle(ViewPager pager) {
        // Sixty frames of 16 ms cover about a second of scrolling, and computeScroll advances the
        // scroller once per frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static void click(MainActivity main, int text) {
        ArrayList<View> views = new ArrayList<>();
        // Takes the first view showing the string resource's text; if none matches, get(0) throws
        // and fails the test.
        main.getWindow().getDecorView().findViewsWithText(views, main.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static void answer(int button) {
        // Answers the most recent dialog, so calls in sequence step through dialogs that follow
        // one another.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers an activity that handles VIEW intents with market links, so that links to the
     * store resolve.
     */
    private static void installStore() {
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    @Test
    public void aCategoryShowsItsLevelsFourAPageBetweenArrowsAndBackReturnsToPageOne() {
        MainActivity main = open("2");
        ViewPager pager = main.findViewById(R.id.pager);
        View left = main.findViewById(R.id.leftButton);
        View right = main.findViewById(R.id.rightButton);
        // Category 2 has 28 levels shown four to a page, hence 7 pages, and the left arrow is
        // hidden on page 0.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, left.getVisibility());
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main);
        // After the screen opens, tables exist only for global levels 41 to 68, the 28 levels of
        // category 2; levels 40 and 69 have none.
        for (int level = 40; level <= 69; level++) {
            db.setLevel(level);
            assertEquals(level > 40 && level < 69, db.isTableExist());
        }

        Set<Long> shown = new TreeSet<>();
        // Walks right until the arrow hides, collecting the id of every thumbnail shown and
        // checking that each has a picture.
        while (true) {
            settle(pager);
            GridView grid = currentGrid(pager);
            for (int i = 0; i < grid.getChildCount(); i++) {
                shown.add(grid.getItemIdAtPosition(i));
                assertNotNull(((ImageView) grid.getChildAt(i)).getDrawable());
            }
            if (right.getVisibility() != View.VISIBLE) {
                break;
            }
            right.performClick();
        }
        // Twenty-eight distinct ids ending at 28 mean each level from 1 to 28 appeared.
        assertEquals(28, shown.size());
        assertEquals(Long.valueOf(28), ((TreeSet<Long>) shown).last());
        assertEquals(6, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());

        left.performClick();
        settle(pager);
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.VISIBLE, right.getVisibility());

        // Six steps of a tenth of the page width drag leftwards by 60% of a page, past halfway, so
        // the pager settles on the next page.
        pager.beginFakeDrag();
        for (int step = 0; step < 6; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        settle(pager);
        assertEquals(6, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, right.getVisibility());

        // Back finishes the activity and also returns the pager to page 0 with the left arrow
        // hidden.
        click(main, R.string.back);
        assertTrue(main.isFinishing());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, left.getVisibility());
    }

    @Test
    public void aNewLevelOpensThePieceCountChooserAndAStartedOneResumesWithItsSize() {
        // Turned once, so the category's level offset must come back from the saved state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open("2").getIntent()).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = currentGrid(main.findViewById(R.id.pager));

        // Item 1 on page 0 is level 2 of category 2, which is global level 42; with no saved
        // pieces it opens the piece-count chooser.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NumberOfPuzzlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2.jpg", next.getStringExtra("assetName"));
        assertEquals(42, next.getIntExtra("level", 0));

        // Nine saved pieces make level 43 a started level, and the test expects it to resume with
        // 3 rows and 3 columns.
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, 43);
        for (int i = 0; i < 9; i++) {
            db.addPuzzlePiece(new PuzzlePiece(main));
        }
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3.jpg", next.getStringExtra("assetName"));
        assertEquals(43, next.getIntExtra("level", 0));
        assertEquals(3, next.getIntExtra("rows", 0));
        assertEquals(3, next.getIntExtra("cols", 0));
    }

    @Test
    public void rateLeadsToTheStorePageOrToAMailToTheAuthor() {
        MainActivity main = open("1");
        click(main, R.string.rate);
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        // With no store app installed, accepting both dialogs launches nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        installStore();
        click(main, R.string.rate);
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.dalrelio.puzzlekids",
                shadowOf(main).getNextStartedActivity().getDataString());

        click(main, R.string.rate);
        // Declining the first dialog and accepting the second gives a chooser that wraps a mailto
        // intent with a subject.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:" + main.getString(R.string.mail_email) + "?subject="));
    }

    @Test
    public void shareSendsTheStoreLinkAndPromoOpensTheTaggedPackagesPage() {
        MainActivity main = open("1");
        click(main, R.string.share);
        // Share goes through a chooser, and its text ends with the store details link for the
        // app's package.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                main.getString(R.string.market_url_details_prefix) + "com.dalrelio.puzzlekids"));

        installStore();
        // With a store present, more games opens the app's own market details link.
        click(main, R.string.more_games);
        assertEquals("market://details?id=com.dalrelio.puzzlekids",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
