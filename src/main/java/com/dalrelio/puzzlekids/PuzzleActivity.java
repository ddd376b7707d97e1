/*
 * Runs one jigsaw game: loads a picture into the image view, cuts its visible part into rows ×
 * cols shaped pieces, scatters them beside the picture and keeps their positions in
 * PuzzlePieceDBHandler for the chosen level, so a later visit resumes the same layout. onCreate
 * reads the asset, level and grid size from the saved state or the launching intent and asks
 * Common to load the picture with this activity as callback. pictureLoad then builds the pieces
 * and either stores a fresh layout or restores the saved one. A piece whose position equals its
 * slot is locked, and when every piece is locked the share button appears; gameOver adds a pulse,
 * a win sound and a delayed dialog. The same screen also drives music on/off, banner and
 * interstitial ads, sharing and saving the picture, and two billing objects whose callbacks turn
 * ads off.
 */
package com.dalrelio.puzzlekids;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.dalrelio.puzzlekids.billing.BillingCore;
import com.dalrelio.puzzlekids.billing.BillingFactory;
import com.dalrelio.puzzlekids.billing.BillingListener;
import com.dalrelio.puzzlekids.billing.subscribe.SubscribeType;
import com.dalrelio.puzzlekids.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlekids.listeners.TouchListener;
import com.dalrelio.puzzlekids.utils.Common;
import com.dalrelio.puzzlekids.utils.FileUtil;
import com.dalrelio.puzzlekids.utils.HideSystemUI;
import com.dalrelio.puzzlekids.utils.InterstitialManager;
import com.dalrelio.puzzlekids.utils.MusicManager;
import com.dalrelio.puzzlekids.utils.ScreenLockCheck;
import com.dalrelio.puzzlekids.utils.Sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements Common.ILoaderCallback so onCreate can hand this activity to the picture loader;
 * pictureLoad is the callback that builds the pieces. Most state is kept in fields filled by
 * onCreate, pictureLoad and onStart, so later methods rely on those having run.
 */
public class PuzzleActivity extends AppCompatActivity
    implements Common.ILoaderCallback {

    /**
     * Views bound by ButterKnife in onCreate; layout is the parent that receives every piece, and
     * imageView shows the picture until it is split and the border drawable replaces it.
     */
    @BindView(R.id.layout)
    RelativeLayout layout;
    @BindView(R.id.buttonShare)
    ImageView buttonShare;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.buttonSoundOff)
    ImageView buttonSoundOff;
    @BindView(R.id.buttonSoundOn)
    ImageView buttonSoundOn;

    /**
     * Monthly subscription and no-ads purchase handlers; both stay null until onStart creates
     * them, and onActivityResult and onRemoveAdsClick rely on that having happened.
     */
    private BillingCore subscribeMonth;
    private BillingCore purchasesNoAd;

    /**
     * Set by the first gameOver call, so the win sound, music handling and delayed dialog happen
     * once per activity instance even if gameOver runs again.
     */
    private boolean alreadyGameOver = false;
    TouchListener touchListener;
    /**
     * Static, so these flags are shared by every instance of this activity; the delayed runnable
     * in gameOver reads them to skip the dialog after onStop and to avoid restarting music while
     * paused.
     */
    private static boolean activityPause;
    private static boolean activityStop;

    /**
     * Filled by splitImage in row-major order, so index i is row i / cols, column i % cols;
     * pictureLoad numbers them from 1 in that same order when matching database rows.
     */
    public ArrayList<PuzzlePiece> pieces;

    /**
     * Defaults to 4 rows and 8 columns when neither the bundle nor the intent supplies values;
     * splitImage divides by both, so a zero would throw ArithmeticException.
     */
    private int rows;
    public int cols;
    /**
     * Snapshot of what the image view drew before the border drawable replaced it; share and
     * saveImage write this bitmap, and it stays null if the drawing cache could not be read.
     */
    private Bitmap mainBitmap;

    private String assetName;
    private int level = 1;
    /**
     * Piece store bound to the current level; pictureLoad uses it to choose between a new and a
     * resumed game, and the retry dialog clears it.
     */
    private PuzzlePieceDBHandler db;

    /**
     * Starts true and turns false whenever initSoundOnOff starts the music; while false, onPause,
     * initSoundOnOff and gameOver pause the music. onBackPressed sets it back to true when track 0
     * is playing.
     */
    private boolean continueMusic = true;


    /**
     * ---------------------------------------------------
     * Init
     * ---------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle takes priority over the intent, so a recreated activity keeps its own
        // asset, level and grid. When no asset name arrived, no picture is requested.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        ButterKnife.bind(this);
        // Volume keys adjust the music stream instead of the ringer while this screen is in front.
        getLifecycle().addObserver(new HideSystemUI(this));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initAds();
        showInterstitial();

        if (savedInstanceState != null) {
            assetName = savedInstanceState.getString("assetName", "1.jpg");
            level = savedInstanceState.getInt("level", 1);
            rows = savedInstanceState.getInt("rows", 4);
            cols = savedInstanceState.getInt("cols", 8);
            db = new PuzzlePieceDBHandler(this, level);
        } else {
            initIntentValue();
        }

        if (assetName != null) {
            if (imageView != null) {
                Common.setPicFromAsset(imageView, assetName, this, MainActivity.folderCategory);
            }
        }
    }

    /**
     * Tells the delayed win runnable to skip showDialogWin; onResume clears the flag.
     */
    @Override
    protected void onStop() {
        activityStop = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Clears both lifecycle flags and re-applies the sound state, which restarts music when
        // sound is on and the device is unlocked.
        super.onResume();
        activityStop = false;
        activityPause = false;
        initSoundOnOff();
    }

    @Override
    protected void onPause() {
        // Music keeps playing through the pause only while continueMusic is true.
        super.onPause();
        activityPause = true;
        if (!continueMusic)
            MusicManager.pause();
    }

    /**
     * Both sound buttons follow one path: click sound, flip the global setting, then
     * initSoundOnOff swaps the visible button and starts or pauses the music.
     */
    public void onSoundOffClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        MusicManager.setSoundEnable(false);
        initSoundOnOff();
    }

    public void onSoundOnClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        MusicManager.setSoundEnable(true);
        initSoundOnOff();
    }

    /**
     * Exactly one of the two buttons is visible: the off button while music may play, the on
     * button otherwise. A locked screen is handled like sound off here without changing the stored
     * setting.
     */
    private void initSoundOnOff() {
        if (!ScreenLockCheck.isDeviceLocked(this) && MusicManager.isSoundEnable()) {
            buttonSoundOff.setVisibility(View.VISIBLE);
            buttonSoundOn.setVisibility(View.INVISIBLE);
            continueMusic = false;
            MusicManager.start(this, 0);
        } else {
            buttonSoundOn.setVisibility(View.VISIBLE);
            buttonSoundOff.setVisibility(View.INVISIBLE);
            if (!continueMusic)
                MusicManager.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set after super.onBackPressed, yet onPause still sees it, because the
        // activity's pause runs later on the main thread, so track 0 is not paused on the way out.
        super.onBackPressed();
        if (MusicManager.getCurrentMusic()==0)
            continueMusic = true;
    }

    /**
     * Keeps the banner and subscribe button in step with MyApplication's ad flag; the billing
     * listener calls this again so ads vanish without restarting the screen. The hidden banner
     * uses INVISIBLE and keeps its space, while the button uses GONE.
     */
    private void initAds() {
        if (MyApplication.getInstance().getShowAds()){
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(MyApplication.getInstance().getAdRequest());
            findViewById(R.id.subscribeButton).setVisibility(View.VISIBLE);
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.subscribeButton).setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs once per onCreate while ads are on; what happens when no interstitial is ready is
     * decided by InterstitialManager.
     */
    private void showInterstitial(){
        if (MyApplication.getInstance().getShowAds()){
            InterstitialManager.getInstance(this).showInterstitial();
        }
    }

    /**
     * assetName has no default and may be null, in which case onCreate loads no picture.
     */
    private void initIntentValue() {
        Intent intent = getIntent();
        assetName = intent.getStringExtra("assetName");
        level = intent.getIntExtra("level", 1);
        rows = intent.getIntExtra("rows", 4);
        cols = intent.getIntExtra("cols", 8);
        db = new PuzzlePieceDBHandler(this, level);
    }

    /**
     * Posting to the image view runs the work on the UI thread after the loader's call returns; it
     * needs the view's final size and image matrix.
     */
    @Override
    public void pictureLoad() {
        imageView.post(() -> {
            // Must run before the border drawable is set, because splitImage snapshots whatever
            // the view is drawing at that moment.
            pieces = splitImage();
            touchListener = new TouchListener(this, db);
            imageView.setImageResource(R.drawable.puzzle_border);
            int pieceCount = pieces.size();

            // An empty table means no saved game for this level, so pieces are scattered at random
            // and inserted. Otherwise each piece takes key, group, level and position from the
            // stored row with the same 1-based number.
            if (!db.isTableNotEmpty()) {

                int pieceNumber = 0;
                for (PuzzlePiece piece : pieces) {
                    pieceNumber++;
                    piece.setOnTouchListener(touchListener);
                    layout.addView(piece);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                    // Pieces are split between two vertical strips beside the image, each a
                    // quarter of the spare width. Counting from 1, pieces from pieceCount / 2 on go
                    // to the right strip and the rest to the left. Example: layout 1920 wide and
                    // image 1200 give a strip of 180. With 32 pieces, pieces 1–15 get leftMargin
                    // 0–179 and pieces 16–32 get 1920 − pieceWidth − (0–179). Random.nextInt needs
                    // a positive bound, so the layout must be at least 4 px wider than the image
                    // and taller than a piece.
                    if (pieceNumber >= pieceCount / 2) {
                        layoutParams.leftMargin = layout.getWidth() - piece.pieceWidth - new Random().nextInt(((layout.getWidth() - imageView.getWidth()) / 4));
                        layoutParams.topMargin = new Random().nextInt(layout.getHeight() - piece.pieceHeight);
                    } else {
                        layoutParams.leftMargin = new Random().nextInt(((layout.getWidth() - imageView.getWidth()) / 4));
                        layoutParams.topMargin = new Random().nextInt(layout.getHeight() - piece.pieceHeight);
                    }
                    piece.setLayoutParams(layoutParams);

                    // The random spot is also recorded as the last position, the value the resume
                    // branch restores.
                    piece.setLastLeftMargin(layoutParams.leftMargin);
                    piece.setLastTopMargin(layoutParams.topMargin);
                    // Each new piece starts in a group of its own, numbered like the piece: the
                    // 5th piece gets group 5.
                    piece.setGroupId(pieceNumber);

                    // After the insert, key id and group id are read back from the stored row, so
                    // the piece carries exactly what the database holds.
                    db.addPuzzlePiece(piece);
                    piece.setKeyId(db.getPuzzlePiece(pieceNumber).getKeyId());
                    piece.setGroupId(db.getPuzzlePiece(pieceNumber).getGroupId());
                }
            } else {
                int pieceNumber = 0;
                for (PuzzlePiece piece : pieces) {
                    pieceNumber++;
                    piece.setOnTouchListener(touchListener);
                    layout.addView(piece);

                    piece.setKeyId(db.getPuzzlePiece(pieceNumber).getKeyId());
                    // A stored group id below 1 counts as unset and is replaced by the key id, so
                    // every restored piece has a group.
                    if (db.getPuzzlePiece(pieceNumber).getGroupId() < 1)
                        piece.setGroupId(piece.getKeyId());
                    else
                        piece.setGroupId(db.getPuzzlePiece(pieceNumber).getGroupId());
                    piece.setPieceLevel(db.getPuzzlePiece(pieceNumber).getPieceLevel());

                    piece.setLastLeftMargin(db.getPuzzlePiece(pieceNumber).getLastLeftMargin());
                    piece.setLastTopMargin(db.getPuzzlePiece(pieceNumber).getLastTopMargin());

                    // These are slot positions in layout coordinates; they can differ from the
                    // ones splitImage just computed when the view size has changed since they were
                    // stored.
                    int xCoord = db.getPuzzlePiece(pieceNumber).getxCoord();
                    int yCoord = db.getPuzzlePiece(pieceNumber).getyCoord();

                    // A piece that sat in its old slot but whose slot moved is snapped to the new
                    // slot. Example: stored slot and margin x = 300, new slot x = 320; the last
                    // left margin becomes 320, so the check below still finds it in place.
                    if ((xCoord != piece.getxCoord() || yCoord != piece.getyCoord())
                        && (db.getPuzzlePiece(pieceNumber).getLastLeftMargin() == xCoord)
                        && (db.getPuzzlePiece(pieceNumber).getLastTopMargin() == yCoord)) {
                        piece.setLastLeftMargin(piece.getxCoord());
                        piece.setLastTopMargin(piece.getyCoord());
                    }

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                    // A piece exactly on its slot is locked: canMove false makes isGameOver ignore
                    // it, and child index 0 draws it beneath the loose pieces.
                    if (piece.lastLeftMargin == piece.getxCoord() && piece.lastTopMargin == piece.getyCoord()) {
                        piece.canMove = false;
                        sendViewToBack(piece);
                    }
                    layoutParams.leftMargin = piece.getLastLeftMargin();
                    layoutParams.topMargin = piece.getLastTopMargin();
                    piece.setLayoutParams(layoutParams);
                }

                // Resuming an already finished puzzle only shows the share button; gameOver's
                // pulse, sound and dialog are not replayed.
                if (isGameOver()) {
                    buttonShare.setVisibility(View.VISIBLE);
                }
            }

        });
    }


    /**
     * Only the four values onCreate reads back go into the bundle; piece positions live in the
     * database.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("assetName", assetName);
        savedInstanceState.putInt("level", level);
        savedInstanceState.putInt("rows", rows);
        savedInstanceState.putInt("cols", cols);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Cuts the visible part of the picture into rows × cols pieces. Each piece bitmap is enlarged
     * on its left and top so the knobs drawn there have pixels, and its slot is given in the
     * parent layout's coordinates.
     */
    private ArrayList<PuzzlePiece> splitImage() {
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();

        // The cache bitmap belongs to the view, so it is copied with createBitmap before caching
        // is turned off again.
        imageView.setDrawingCacheEnabled(true);

        if (imageView.isDrawingCacheEnabled()) {
            mainBitmap = Bitmap.createBitmap(imageView.getDrawingCache());
        }

        imageView.setDrawingCacheEnabled(false);

        // With no snapshot the list is empty and pictureLoad places nothing.
        if (mainBitmap == null)
            return pieces;

        // Left, top, width and height of the picture as the image matrix draws it; left and top
        // are negative when it overflows the view.
        int[] dimensions = getBitmapPositionInsideImageView(imageView);

        int scaledBitmapLeft = dimensions[0];
        int scaledBitmapTop = dimensions[1];
        int scaledBitmapWidth = dimensions[2];
        int scaledBitmapHeight = dimensions[3];

        // Removing the offset from both sides keeps only the part inside the view. Example: view
        // 1200 × 900, drawn picture 1500 × 900 at left −150, top 0, gives a 1200 × 900 crop taken
        // from x = 150.
        int croppedImageWidth = scaledBitmapWidth - Math.abs(scaledBitmapLeft) * 2;
        int croppedImageHeight = scaledBitmapHeight - Math.abs(scaledBitmapTop) * 2;


        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mainBitmap, scaledBitmapWidth, scaledBitmapHeight, true);
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, Math.abs(scaledBitmapLeft), Math.abs(scaledBitmapTop), croppedImageWidth, croppedImageHeight);
        // Integer division drops remainders, so up to cols − 1 pixels on the right and rows − 1 at
        // the bottom belong to no piece. Example: 1200 / 8 = 150, 900 / 4 = 225.
        int pieceWidth = croppedImageWidth / cols;
        int pieceHeight = croppedImageHeight / rows;
        int yCoord = 0;
        for (int row = 0; row < rows; row++) {
            int xCoord = 0;
            for (int col = 0; col < cols; col++) {
                // pieces past the first row/column overlap their neighbour by a third to leave room for the tabs
                int left = col > 0 ? pieceWidth / 3 : 0;
                int top = row > 0 ? pieceHeight / 3 : 0;
                // Example with 150 × 225 cells: inner pieces get left 50 and top 75, so the piece
                // at row 1, column 1 is cut from (100, 150) at 200 × 300.
                Bitmap resizedBitmap = Bitmap.createBitmap(croppedBitmap, xCoord - left, yCoord - top, pieceWidth + left, pieceHeight + top);

                PuzzlePiece piece = new PuzzlePiece(getApplicationContext());
                piece.setImageBitmap(resizedBitmap);

                piece.row = row;
                piece.column = col;
                piece.originSizeX = pieceWidth;
                piece.originSizeY = pieceHeight;
                piece.offsetX = left;
                piece.offsetY = top;

                // The slot is where the enlarged bitmap's corner must sit for the piece to line
                // up: cell corner minus overlap, plus the image view's position. Example: cell
                // (150, 225), view at (360, 90) gives (460, 240).
                piece.setxCoord(xCoord - left + imageView.getLeft());
                piece.setyCoord(yCoord - top + imageView.getTop());

                piece.setPieceWidth(pieceWidth + left);
                piece.setPieceHeight(pieceHeight + top);

                Bitmap bmp = Bitmap.createBitmap(pieceWidth + left, pieceHeight + top, Bitmap.Config.ARGB_8888);
                // Knob depth for all four sides comes from the cell height; 225-pixel cells give
                // 75.
                int sizeShape = pieceHeight / 3;
                Canvas canvas = new Canvas(bmp);

                // The outline runs clockwise from (left, top). Top and left edges bulge out into
                // the overlap margin as knobs; right and bottom edges dip inward as sockets at the
                // same fractions of the cell, so each socket matches its neighbour's knob.
                Path puzzlePath = new Path();

                puzzlePath.moveTo(left, top);
                // Edges on the outside of the grid stay straight: row 0 top, last column right,
                // last row bottom, column 0 left.
                if (row == 0) {
                    puzzlePath.lineTo(resizedBitmap.getWidth(), top);
                } else {
                    // The knob spans from 40 % of the cell width (÷ 2.5) to about 59 % (÷ 1.7);
                    // cubic control points at one sixth and five sixths, sizeShape beyond the
                    // edge, round it.
                    puzzlePath.lineTo((float) (left + ((resizedBitmap.getWidth() - left) / 2.5)), top);

                    puzzlePath.quadTo((float) (left + ((resizedBitmap.getWidth() - left) / 2.2)), top - sizeShape / 4, (float) (left + ((resizedBitmap.getWidth() - left) / 2.5)), top - sizeShape / 3);
                    puzzlePath.cubicTo(left + (resizedBitmap.getWidth() - left) / 6, top - sizeShape, left + ((resizedBitmap.getWidth() - left) / 6) * 5,
                        top - sizeShape, (float) (left + ((resizedBitmap.getWidth() - left) / 1.7)), top - sizeShape / 3);
                    puzzlePath.quadTo((float) (left + ((resizedBitmap.getWidth() - left) / 1.9)), top - sizeShape / 4, (float) (left + ((resizedBitmap.getWidth() - left) / 1.7)), top);
                    puzzlePath.lineTo(resizedBitmap.getWidth(), top);
                }

                if (col == cols - 1) {
                    puzzlePath.lineTo(resizedBitmap.getWidth(), resizedBitmap.getHeight());
                } else {
                    // The socket dips sizeShape into the piece over the same 40 % to 59 % span
                    // that the next column's left knob uses.
                    puzzlePath.lineTo(resizedBitmap.getWidth(), (float) (top + ((resizedBitmap.getHeight() - top) / 2.5)));
                    puzzlePath.quadTo(resizedBitmap.getWidth() - sizeShape / 4, (float) (top + ((resizedBitmap.getHeight() - top) / 2.2)), resizedBitmap.getWidth() - sizeShape / 3, (float) (top + ((resizedBitmap.getHeight() - top) / 2.5)));
                    puzzlePath.cubicTo(resizedBitmap.getWidth() - sizeShape, top + (resizedBitmap.getHeight() - top) / 6, resizedBitmap.getWidth() - sizeShape, top + ((resizedBitmap.getHeight() - top) / 6) * 5,
                        resizedBitmap.getWidth() - sizeShape / 3, (float) (top + ((resizedBitmap.getHeight() - top) / 1.7)));
                    puzzlePath.quadTo(resizedBitmap.getWidth() - sizeShape / 4, (float) (top + ((resizedBitmap.getHeight() - top) / 1.9)), resizedBitmap.getWidth(), (float) (top + ((resizedBitmap.getHeight() - top) / 1.7)));
                    puzzlePath.lineTo(resizedBitmap.getWidth(), resizedBitmap.getHeight());
                }

                if (row == rows - 1) {
                    puzzlePath.lineTo(left, resizedBitmap.getHeight());
                } else {
                    // Traced right to left, so the fractions come in reverse order; the curve goes
                    // up into the piece, forming the socket for the row below.
                    puzzlePath.lineTo((float) (left + ((resizedBitmap.getWidth() - left) / 1.7)), resizedBitmap.getHeight());
                    puzzlePath.quadTo((float) (left + ((resizedBitmap.getWidth() - left) / 1.9)), resizedBitmap.getHeight() - sizeShape / 4, (float) (left + ((resizedBitmap.getWidth() - left) / 1.7)), resizedBitmap.getHeight() - sizeShape / 3);
                    puzzlePath.cubicTo(left + ((resizedBitmap.getWidth() - left) / 6) * 5, resizedBitmap.getHeight() - sizeShape, left + (resizedBitmap.getWidth() - left) / 6,
                        resizedBitmap.getHeight() - sizeShape, (float) (left + ((resizedBitmap.getWidth() - left) / 2.5)), resizedBitmap.getHeight() - sizeShape / 3);
                    puzzlePath.quadTo((float) (left + ((resizedBitmap.getWidth() - left) / 2.2)), resizedBitmap.getHeight() - sizeShape / 4, (float) (left + ((resizedBitmap.getWidth() - left) / 2.5)), resizedBitmap.getHeight());
                    puzzlePath.lineTo(left, resizedBitmap.getHeight());
                }

                if (col == 0) {
                    puzzlePath.close();
                } else {
                    // Left knob traced bottom to top, bulging left of x = left; close() returns to
                    // (left, top).
                    puzzlePath.lineTo(left, (float) (top + ((resizedBitmap.getHeight() - top) / 1.7)));
                    puzzlePath.quadTo(left - sizeShape / 4, (float) (top + ((resizedBitmap.getHeight() - top) / 1.9)), left - sizeShape / 3, (float) (top + ((resizedBitmap.getHeight() - top) / 1.7)));
                    puzzlePath.cubicTo(left - sizeShape, top + ((resizedBitmap.getHeight() - top) / 6) * 5, left - sizeShape,
                        top + (resizedBitmap.getHeight() - top) / 6, left - sizeShape / 3, (float) (top + ((resizedBitmap.getHeight() - top) / 2.5)));
                    puzzlePath.quadTo(left - sizeShape / 4, (float) (top + ((resizedBitmap.getHeight() - top) / 2.2)), left, (float) (top + ((resizedBitmap.getHeight() - top) / 2.5)));
                    puzzlePath.close();
                }

                // An opaque fill followed by drawing the picture with SRC_IN keeps the picture
                // only inside the outline, leaving the rest transparent.
                Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                pathPaint.setColor(0xFF000000);
                pathPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(puzzlePath, pathPaint);

                pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(resizedBitmap, 0, 0, pathPaint);

                // A wide light stroke and a thin darker stroke mark the edge along the same
                // outline.
                Paint pathShader = new Paint(Paint.ANTI_ALIAS_FLAG);
                pathShader.setColor(0x80CCCCCC);
                pathShader.setStyle(Paint.Style.STROKE);
                pathShader.setStrokeWidth(8);
                canvas.drawPath(puzzlePath, pathShader);

                Paint pathBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
                pathBorder.setColor(0x80666666);
                pathBorder.setStyle(Paint.Style.STROKE);
                pathBorder.setStrokeWidth(3);
                canvas.drawPath(puzzlePath, pathBorder);

                // Replaces the rectangular bitmap set earlier; MATRIX with the default identity
                // matrix draws it unscaled, so pixels match the slot coordinates.
                piece.setImageBitmap(bmp);
                piece.setScaleType(ImageView.ScaleType.MATRIX);

                pieces.add(piece);
                piece.setOriginalResource(bmp);

                xCoord += pieceWidth;
            }
            yCoord += pieceHeight;
        }
        return pieces;
    }

    /**
     * Scale comes from the image matrix, while the offsets come from centring the scaled picture
     * in the view; all four values stay 0 when the view or drawable is missing.
     */
    private int[] getBitmapPositionInsideImageView(ImageView imageView) {
        int[] ret = new int[4];

        if (imageView == null || imageView.getDrawable() == null)
            return ret;

        float[] f = new float[9];
        imageView.getImageMatrix().getValues(f);

        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];

        final Drawable d = imageView.getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();

        // Example: a 1000 × 600 drawable at scale 1.5 is drawn 1500 × 900; in a 1200 × 900 view,
        // left = (1200 − 1500) / 2 = −150 and top = 0.
        final int widthActual = Math.round(origW * scaleX);
        final int heightActual = Math.round(origH * scaleY);

        ret[2] = widthActual;
        ret[3] = heightActual;

        final int imgViewW = imageView.getWidth();
        final int imgViewH = imageView.getHeight();

        final int top = (imgViewH - heightActual) / 2;
        final int left = (imgViewW - widthActual) / 2;

        ret[0] = left;
        ret[1] = top;

        return ret;
    }

    /**
     * Every call shows the share button and pulses the pieces; pieces must be non-empty for
     * findFigureCenter.
     */
    public void gameOver() {
        buttonShare.setVisibility(View.VISIBLE);
        // Pivoting on the shared centre makes the whole picture swell as one figure instead of
        // each piece growing in place.
        PointF point = findFigureCenter(pieces);
        for (PuzzlePiece piece : pieces)
            pieceScaleAnimation(piece, point.x, point.y, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        if (!alreadyGameOver) {
            alreadyGameOver = true;
            Sound.playSound(Sound.SoundType.WIN);
            // With sound on, music is paused for the win sound unless continueMusic is set, and
            // restarted after 1800 ms if sound is still on and the activity is not paused; a
            // stopped activity gets no dialog.
            if (MusicManager.isSoundEnable()) {
                if (!continueMusic)
                    MusicManager.pause();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!activityStop)
                            showDialogWin();
                        if (MusicManager.isSoundEnable() && !activityPause) {
                            MusicManager.start(getApplicationContext(), 0);
                        }
                    }
                }, 1800);
            } else
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!activityStop)
                            showDialogWin();
                    }
                }, 1800);
        }

    }

    /**
     * Finished means no piece can still move; an empty list counts as finished.
     */
    public boolean isGameOver() {
        for (PuzzlePiece piece : pieces) {
            if (piece.canMove) {
                return false;
            }
        }
        return true;
    }

    public void backToStack(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        onBackPressed();
    }

    /**
     * Not cancelable, so only its two buttons close it.
     */
    public void showDialogRetry(View v) {
        Sound.playSound(Sound.SoundType.CLICK);
        final Dialog dialogRetry = new Dialog(this);
        dialogRetry.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialogRetry.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        dialogRetry.setCancelable(false);
        dialogRetry.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRetry.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogRetry.setContentView(R.layout.dialog_retry);

        ImageView cancelButton = dialogRetry.findViewById(R.id.cancelButton);
        ImageView okButton = dialogRetry.findViewById(R.id.okButton);

        dialogRetry.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sound.playSound(Sound.SoundType.CLICK);
                dialogRetry.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sound.playSound(Sound.SoundType.CLICK);
                dialogRetry.dismiss();
                // Clearing the table first means the next game for this level scatters new pieces;
                // the new screen gets the same picture and level, and this one then closes.
                db.clearTable();
                db.setLevel(level);

                Intent intent = new Intent(getApplicationContext(), NumberOfPuzzlesActivity.class);
                intent.putExtra("assetName", assetName);
                intent.putExtra("level", level);
                startActivity(intent);

                onBackPressed();
            }
        });
    }

    /**
     * Cancelable; shown only when the activity is not finishing, though the button listeners are
     * attached either way.
     */
    public void showDialogWin() {
        final Dialog dialogWin = new Dialog(this);
        dialogWin.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialogWin.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        dialogWin.setCancelable(true);
        dialogWin.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWin.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWin.setContentView(R.layout.dialog_win);

        ImageView homeButton = dialogWin.findViewById(R.id.homeButton);
        ImageView saveButton = dialogWin.findViewById(R.id.saveButton);
        ImageView shareButton = dialogWin.findViewById(R.id.shareButton);
        if (!isFinishing())
            dialogWin.show();

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sound.playSound(Sound.SoundType.CLICK);
                dialogWin.dismiss();
                onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sound.playSound(Sound.SoundType.CLICK);
                initRequestPermission();
            }
        });

        // Sends mainBitmap, the snapshot of the full picture, not the assembled pieces.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sound.playSound(Sound.SoundType.CLICK);
                share(mainBitmap);
            }
        });
    }

    public void buttonShare(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        share(mainBitmap);
    }

    private void share(Bitmap bitmap) {
        String shareMsg = getString(R.string.share_body)
            + " "
            + getString(R.string.market_url_details_prefix)
            + getPackageName();
        shareBitmap(bitmap, getString(R.string.app_name), shareMsg);
    }

    /**
     * Writes a PNG named fileName into cache/images, replacing any earlier one, and offers it
     * through a chooser. The authority is package name plus ".fileprovider"; getUriForFile throws
     * IllegalArgumentException if no matching provider covers the file. An IOException is printed
     * and no chooser opens.
     */
    private void shareBitmap(Bitmap bitmap, String fileName, String shareBody) {
        try {
            File file = new File(this.getCacheDir(), "images");
            file.mkdirs();
            try (FileOutputStream stream = new FileOutputStream(file + "/" + fileName + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }

            File fileCache = new File(this.getCacheDir(), "images");
            File imageFile = new File(fileCache, fileName + ".png");
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);

            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The grant lets the receiving app read the content URI without storage
                // permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the FileUtil check passes the flag is set and the picture saved at once; otherwise
     * saving waits for onRequestPermissionsResult.
     */
    private void initRequestPermission() {
        if (FileUtil.checkPermissionWRITE_EXTERNAL_STORAGE(this)) {
            FileUtil.setPermissionWriteDenied(true);
            saveImage(mainBitmap);
        }
    }

    /**
     * Saves only while FileUtil's flag reads true, otherwise shows the permission message; the
     * file is JPEG at quality 100, followed by a media scan broadcast.
     */
    private void saveImage(Bitmap image) {
        if (FileUtil.isPermissionWriteDenied()) {
            File imageFile = FileUtil.getNewFile(getApplicationContext(), getString(R.string.saveFolderName));
            if (imageFile != null) {
                // This IllegalArgumentException is not caught by the IOException handler below.
                if (image == null) {
                    throw new IllegalArgumentException("bmp should not be null");
                }
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    image.compress(Bitmap.CompressFormat.JPEG,
                        100,
                        out);
                    out.flush();
                    out.close();
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
                    showSnackBar(getString(R.string.save_image_snackbar));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write removes the partial file.
                    imageFile.delete();
                    showSnackBar(getString(R.string.save_image_error));
                }
            } else {
                showSnackBar(getString(R.string.save_image_error));
            }
        } else {
            showSnackBar(getString(R.string.permission_message));
        }
    }

    /**
     * A Toast is used only when the content root cannot be found.
     */
    private void showSnackBar(String message) {
        View view = findViewById(android.R.id.content);
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case FileUtil.REQUEST_WRITE_EXTERNAL_STORAGE:
                // Both answers end in saveImage, where the flag set here chooses saving or the
                // permission message; an empty result array counts as denied.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    FileUtil.setPermissionWriteDenied(true);
                    Log.i("FileUtil", "PermissionAllowed");
                    saveImage(mainBitmap);
                } else {
                    FileUtil.setPermissionWriteDenied(false);
                    Log.i("FileUtil", "PermissionDenied");
                    saveImage(mainBitmap);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Centre of the smallest box holding every piece, from layout margins and current sizes; the
     * first element seeds the bounds. Example: x 100 to 1101, y 50 to 851 give (600, 450), halves
     * using integer division.
     */
    public PointF findFigureCenter(ArrayList<PuzzlePiece> arrViews) {

        int minX = arrViews.get(0).getlParam().leftMargin;
        int minY = arrViews.get(0).getlParam().topMargin;
        int maxX = minX + arrViews.get(0).getWidth();
        int maxY = minY + arrViews.get(0).getHeight();
        for (PuzzlePiece view : arrViews) {
            RelativeLayout.LayoutParams parameters = view.getlParam();
            minX = Math.min(minX, parameters.leftMargin);
            minY = Math.min(minY, parameters.topMargin);

            maxX = Math.max(maxX, parameters.leftMargin + view.getWidth());
            maxY = Math.max(maxY, parameters.topMargin + view.getHeight());
        }
        return new PointF(minX + (maxX - minX) / 2, minY + (maxY - minY) / 2);
    }

    /**
     * Pulses to 110 % and back: one 300 ms run plus one reversed repeat. The pivot, as a fraction
     * of the piece's size, comes from findRelativeOffset.
     */
    public void pieceScaleAnimation(View piece, float xLocation, float yLocation, Animation.AnimationListener listener) {
        PointF center = findRelativeOffset(piece, xLocation, yLocation);
        Animation scaleanimation = new ScaleAnimation(1, 1.1f, 1, 1.1f, Animation.RELATIVE_TO_SELF, center.x, Animation.RELATIVE_TO_SELF, center.y);
        scaleanimation.setDuration(300);
        scaleanimation.setRepeatCount(1);
        scaleanimation.setRepeatMode(Animation.REVERSE);
        scaleanimation.setAnimationListener(listener);
        piece.setAnimation(scaleanimation);
    }

    /**
     * Re-adding at index 0 puts the view first in drawing order, under its siblings; a view
     * without a parent is left alone.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Turns a parent-space point into fractions of the view's size from its current position.
     * Example: x 600, view at 450 with width 150 gives 1.0. Float division means width 0 yields
     * infinity or NaN, not an exception.
     */
    private PointF findRelativeOffset(View object, float xPosition, float yPosition) {
        PointF point = new PointF(xPosition, yPosition);

        int width = object.getWidth();
        int height = object.getHeight();


        float viewX = object.getX();
        float viewY = object.getY();

        point.x = (point.x - viewX) / width;
        point.y = (point.y - viewY) / height;

        return point;
    }

    public void onRemoveAdsClick(View view) {
        Sound.playSound(Sound.SoundType.CLICK);
        purchasesNoAd.purchase(this);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    @Nullable Intent data) {
        // Both results are computed before being combined, so each handler is offered every
        // result; the default handling runs only when neither claims it.
        boolean handelSubscribeMonth = subscribeMonth.handelResult(requestCode, resultCode, data);
        boolean handelPurchasesNoAd = purchasesNoAd.handelResult(requestCode, resultCode, data);
        if (!handelSubscribeMonth && !handelPurchasesNoAd)
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by both billing objects; confirming callbacks turn MyApplication's ad flag off and
     * re-run initAds so ads disappear at once.
     */
    private final BillingListener billingListener = new BillingListener() {
        @Override
        public void onSubscribedInitialized(boolean isSubscribed,
                                            SubscribeType subscribeType,
                                            String sku) {
            if (isSubscribed) {
                MyApplication.getInstance().setShowAds(false);
                initAds();
            }
        }

        @Override
        public void onPurchasesInitialized() {
            MyApplication.getInstance().setShowAds(false);
            initAds();
        }

        @Override
        public void onSubscribedCallback(SubscribeType subscribeType) {}

        @Override
        public void onPurchasesCallback() {
            MyApplication.getInstance().setShowAds(false);
            initAds();
            showToast(getString(R.string.purchase_text));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on each start; each init method releases the previous instance first.
        initSubscribe();
        initPurchases();
    }

    @Override
    public void onDestroy() {
        // The null checks cover an activity destroyed before onStart ran.
        subscribeRelease();
        purchasesRelease();
        super.onDestroy();
    }

    private void initSubscribe() {
        subscribeRelease();
        subscribeMonth = BillingFactory.getSubscribe(SubscribeType.MONTH, this);
        subscribeMonth.init(billingListener);
    }

    private void initPurchases() {
        purchasesRelease();
        purchasesNoAd = BillingFactory.getPurchases(this);
        purchasesNoAd.init(billingListener);
    }

    private void subscribeRelease() {
        if (null != subscribeMonth)
            subscribeMonth.release();
    }

    private void purchasesRelease() {
        if (null != purchasesNoAd)
            purchasesNoAd.release();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
