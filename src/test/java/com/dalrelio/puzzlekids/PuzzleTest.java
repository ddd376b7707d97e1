/*
 * Robolectric tests drive the puzzle from the animals level screen through the size chooser into
 * the puzzle screen. They then send touches to single pieces and check where each piece lands,
 * whether it locks or joins a group, what the level-1 piece database stores, the timed win
 * sequence, saving and sharing the picture, the subscription state and retry. chooseNine builds
 * the intent that every test opens, and drag moves a piece by an offset, so each drop target is
 * worked out from the piece's current margins and its home xCoord/yCoord. Within a test, reopening
 * with the same intent reads back what earlier drags stored.
 */
package com.dalrelio.puzzlekids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;

import com.dalrelio.puzzlekids.db.PuzzlePieceDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

    /** The level screen of animals, a tap on level 1, then 3 × 3 in the chooser. */
    private static Intent chooseNine(int savedPieces) {
        MainActivity main = LevelSelectTest.open("1");
        GridView grid = (GridView) ((ViewGroup) main.findViewById(R.id.pager)).getChildAt(0);
        // Taps the first cell of the first pager page, which must start the chooser for level 1.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent choose = shadowOf(main).getNextStartedActivity();
        assertEquals(NumberOfPuzzlesActivity.class.getName(), choose.getComponent().getClassName());
        // Rows written here are stale pieces for level 1; the first test writes 4 and later
        // expects exactly 9, so picking a size has to replace them.
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(main, 1);
        for (int i = 0; i < savedPieces; i++) {
            db.addPuzzlePiece(new PuzzlePiece(main));
        }
        NumberOfPuzzlesActivity chooser = Robolectric.buildActivity(NumberOfPuzzlesActivity.class, choose).setup().get();
        chooser.findViewById(R.id.nine).performClick();
        // The chooser must finish itself after starting the puzzle; the intent it started is what
        // every test opens.
        assertTrue(chooser.isFinishing());
        return shadowOf(chooser).getNextStartedActivity();
    }

    private static ActivityController<PuzzleActivity> open(Intent intent) {
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
        // Runs whatever setup posted to the main looper, so piece margins are final before a test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The touch coordinates are relative to the piece, so after down at (0,0) and up at (dx,dy) it
     * should sit dx,dy from where it began; all three events share one timestamp.
     */
    private static void drag(PuzzlePiece piece, int dx, int dy) {
        long time = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, dx, dy, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, dx, dy, 0));
    }

    /** Drops the piece a little off its home, within its tolerance. */
    private static void dropNearHome(PuzzlePiece piece) {
        // The target is home plus 3 px right and 2 px up: with xCoord 100 and leftMargin 500 the
        // horizontal move is 100 - 500 + 3 = -397.
        drag(piece, piece.xCoord - piece.getlParam().leftMargin + 3, piece.yCoord - piece.getlParam().topMargin - 2);
    }

    private static void placeAll(PuzzleActivity puzzle) {
        for (PuzzlePiece piece : puzzle.pieces) {
            // Locked pieces are skipped, since a drag on them does nothing.
            if (piece.canMove) {
                dropNearHome(piece);
            }
        }
    }

    private static void clickText(View root, int text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; it throws if no view shows that text.
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingThreeByThreeClearsTheLevelAndScattersNinePiecesBesideTheBoard() {
        Intent intent = chooseNine(4);
        assertEquals(PuzzleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("rows", 0));
        assertEquals(3, intent.getIntExtra("cols", 0));

        PuzzleActivity puzzle = open(intent).get();
        assertEquals(9, puzzle.pieces.size());
        // Nine rows rather than 4 + 9 shows that the stale rows were cleared.
        assertEquals(9, new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiecesCount());
        // A quarter of the free width beside the image: with a 1000 px layout and a 600 px image
        // the strip is 100, so a piece must start left of 100 or right of 1000 - pieceWidth - 100.
        int strip = (puzzle.layout.getWidth() - puzzle.imageView.getWidth()) / 4;
        for (PuzzlePiece piece : puzzle.pieces) {
            int left = piece.getlParam().leftMargin;
            assertTrue(left < strip || left > puzzle.layout.getWidth() - piece.pieceWidth - strip);
            assertTrue(piece.canMove);
        }
    }

    @Test
    public void aPieceDroppedNearHomeSnapsAndLocksAndNeighboursInPlaceJoinAndComeBackOnReopening() {
        Intent intent = chooseNine(0);
        ActivityController<PuzzleActivity> controller = open(intent);
        PuzzleActivity puzzle = controller.get();
        PuzzlePiece corner = puzzle.pieces.get(8);
        dropNearHome(corner);
        assertEquals(corner.xCoord, corner.getlParam().leftMargin);
        assertEquals(corner.yCoord, corner.getlParam().topMargin);
        assertFalse(corner.canMove);
        // A locked piece is moved to child 0, so it is drawn beneath the loose pieces.
        assertEquals(corner, puzzle.layout.getChildAt(0));
        PuzzlePieceDBHandler db = new PuzzlePieceDBHandler(puzzle, 1);
        // The snapped position is written at once, keyed by the piece's key id.
        assertEquals(corner.xCoord, db.getPuzzlePiece(corner.getKeyId()).getLastLeftMargin());

        // A locked piece ignores drags.
        drag(corner, 40, 40);
        assertEquals(corner.xCoord, corner.getlParam().leftMargin);

        PuzzlePiece first = puzzle.pieces.get(0);
        PuzzlePiece second = puzzle.pieces.get(1);
        // Target is first's current left plus the distance between their homes, plus 2 px: homes 0
        // and 200 with first at 50 give 252.
        int toLeft = first.getlParam().leftMargin + second.xCoord - first.xCoord + 2 - second.getlParam().leftMargin;
        int toTop = first.getlParam().topMargin + second.yCoord - first.yCoord - 1 - second.getlParam().topMargin;
        drag(second, toLeft, toTop);
        assertEquals(first.getGroupId(), second.getGroupId());
        // Joining pulls second to the exact home offset, which removes the 2 px error.
        assertEquals(second.xCoord - first.xCoord, second.getlParam().leftMargin - first.getlParam().leftMargin);

        // Moving one member of a group carries the others by the same amount.
        drag(first, 5, 7);
        assertEquals(second.xCoord - first.xCoord, second.getlParam().leftMargin - first.getlParam().leftMargin);
        assertEquals(second.yCoord - first.yCoord, second.getlParam().topMargin - first.getlParam().topMargin);
        int secondLeft = second.getlParam().leftMargin;
        int secondTop = second.getlParam().topMargin;
        controller.pause().stop().destroy();

        // Reopening skips the chooser, so the stored rows are not cleared and the pieces come back
        // from them.
        PuzzleActivity reopened = open(intent).get();
        PuzzlePiece corner2 = reopened.pieces.get(8);
        assertEquals(corner.xCoord, corner2.getlParam().leftMargin);
        assertFalse(corner2.canMove);
        assertEquals(reopened.pieces.get(0).getGroupId(), reopened.pieces.get(1).getGroupId());
        assertEquals(secondLeft, reopened.pieces.get(1).getlParam().leftMargin);
        assertEquals(secondTop, reopened.pieces.get(1).getlParam().topMargin);
        // A joined group that is not at home stays movable.
        assertTrue(reopened.pieces.get(1).canMove);
    }

    @Test
    public void aPieceDroppedOutOfReachStaysLooseWhereItFellAndIsSaved() {
        PuzzleActivity puzzle = open(chooseNine(0)).get();
        PuzzlePiece middle = puzzle.pieces.get(4);
        // Five pixels past the tolerance to the right, with no vertical error, keeps the piece out
        // of snap range.
        int miss = (int) middle.getTolerance() + 5;
        drag(middle, middle.xCoord + miss - middle.getlParam().leftMargin, middle.yCoord - middle.getlParam().topMargin);

        assertEquals(middle.xCoord + miss, middle.getlParam().leftMargin);
        assertTrue(middle.canMove);
        // A loose piece's group id equals its own key id.
        assertEquals(middle.getKeyId(), middle.getGroupId());
        assertEquals(middle.xCoord + miss, new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiece(middle.getKeyId()).getLastLeftMargin());
    }

    @Test
    public void aJoinedGroupDroppedNearHomeLocksEveryPieceOfIt() {
        PuzzleActivity puzzle = open(chooseNine(0)).get();
        PuzzlePiece top = puzzle.pieces.get(2);
        PuzzlePiece below = puzzle.pieces.get(5);
        // Drops below at the offset its home has from top's home, 3 px lower, to make them join.
        drag(below, top.getlParam().leftMargin + below.xCoord - top.xCoord - below.getlParam().leftMargin,
                top.getlParam().topMargin + below.yCoord - top.yCoord + 3 - below.getlParam().topMargin);
        assertEquals(top.getGroupId(), below.getGroupId());

        // Snapping one member near home locks the whole group.
        dropNearHome(below);
        assertFalse(top.canMove);
        assertFalse(below.canMove);
        assertEquals(top.xCoord, top.getlParam().leftMargin);
        assertEquals(top.yCoord, top.getlParam().topMargin);
    }

    @Test
    public void placingTheLastPieceShowsShareAndThenTheWinDialogWhoseShareSendsAPng() {
        PuzzleActivity puzzle = open(chooseNine(0)).get();
        placeAll(puzzle);
        // The share button shows and each piece gets a scale animation as soon as the last piece
        // locks.
        assertEquals(View.VISIBLE, puzzle.buttonShare.getVisibility());
        for (PuzzlePiece piece : puzzle.pieces) {
            assertTrue(piece.getAnimation() instanceof ScaleAnimation);
        }
        // The win dialog must not exist at 1700 ms and must be showing by 1800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog win = ShadowDialog.getLatestDialog();
        assertTrue(win.isShowing());

        win.findViewById(R.id.shareButton).performClick();
        // The started activity is a chooser that carries the real share intent in EXTRA_INTENT.
        Intent share = shadowOf(puzzle).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is shared as a content Uri from the app's file provider, not as a file path.
        assertEquals("content", image.getScheme());
        assertEquals("com.dalrelio.puzzlekids.fileprovider", image.getAuthority());
        assertEquals("image/png", share.getType());
    }

    @Test
    public void theWinDialogSavesAJpegOrSaysThatThePermissionIsMissing() {
        PuzzleActivity puzzle = open(chooseNine(0)).get();
        placeAll(puzzle);
        // 1800 ms is long enough for the win dialog, as the previous test shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        View save = ShadowDialog.getLatestDialog().findViewById(R.id.saveButton);

        save.performClick();
        // Without the storage permission, saving asks for it with request code 456.
        assertEquals(456, shadowOf(puzzle).getLastRequestedPermission().requestCode);
        // A denial is fed straight into the result callback.
        puzzle.onRequestPermissionsResult(456, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> message = new ArrayList<>();
        puzzle.getWindow().getDecorView().findViewsWithText(message, puzzle.getString(R.string.permission_message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());

        // Once the permission is granted, the second click writes the file before it returns,
        // since the folder is listed at once.
        shadowOf(puzzle.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save.performClick();
        // The saved copy is a non-empty JPEG in Pictures under saveFolderName, while the shared
        // copy is a PNG.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                puzzle.getString(R.string.saveFolderName)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void anActiveMonthlySubscriptionHidesTheBannerAndTheButtonOnThePuzzle() {
        // Makes AsyncTask work run inline, so the purchase check is done before open returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = chooseNine(0);
        // The owned subscription is registered after the chooser and before the puzzle opens, so
        // the puzzle's check at start sees it.
        FakeStore.owns("subs", "no_ads_1_month");
        PuzzleActivity puzzle = open(intent).get();
        // The banner becomes INVISIBLE, so it keeps its space, while the subscribe button becomes
        // GONE.
        assertEquals(View.INVISIBLE, puzzle.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, puzzle.findViewById(R.id.subscribeButton).getVisibility());
    }

    @Test
    public void retryOkClearsTheLevelAndReopensTheChooser() {
        PuzzleActivity puzzle = open(chooseNine(0)).get();
        // Retry is found by its text, and OK confirms it in the dialog it opens.
        clickText(puzzle.getWindow().getDecorView(), R.string.retry);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        // Confirming clears level 1's pieces, starts the chooser for level 1 again and finishes
        // the puzzle.
        assertEquals(0, new PuzzlePieceDBHandler(puzzle, 1).getPuzzlePiecesCount());
        Intent next = shadowOf(puzzle).getNextStartedActivity();
        assertEquals(NumberOfPuzzlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("level", 0));
        assertTrue(puzzle.isFinishing());
    }
}
