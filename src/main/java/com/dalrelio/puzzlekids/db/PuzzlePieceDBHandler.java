/*
 * Stores puzzle piece positions and state in SQLite, with one table per level named
 * puzzlePiecesKids followed by the level number. The level field picks the table for every query,
 * so it must be set through the constructor or setLevel before createTable and the row methods are
 * used; it defaults to 0. onCreate builds nothing, so a level's table exists only after
 * createTable runs for it, and isTableExist reports whether it does. Each row maps to a
 * PuzzlePiece column by column, with can_move kept as 1 or 0. onUpgrade rebuilds every level table
 * on the step from version 1 to 2.
 */
package com.dalrelio.puzzlekids.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrelio.puzzlekids.MainActivity;
import com.dalrelio.puzzlekids.PuzzlePiece;

import java.util.ArrayList;
import java.util.List;

public class PuzzlePieceDBHandler extends SQLiteOpenHelper implements IPuzzlePieceDBHandler {

    /**
     * Version passed to SQLiteOpenHelper by the two shorter constructors; onUpgrade acts only on a
     * move from 1 to 2.
     */
    private static final int DATABASE_VERSION = 1;// Database Version
    private static final String DATABASE_NAME = "puzzlePiecesManagerKids";// Database Name
    /**
     * Suffix appended to TABLE_PUZZLE_PIECES to name the table, so level 3 gives
     * puzzlePiecesKids3.
     */
    private int level;
    private static final String TABLE_PUZZLE_PIECES = "puzzlePiecesKids";// puzzlePieces table name
    // puzzlePieces Table Columns names --like fields--:
    private static final String KEY_ID = "id";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_X_COORD = "x_coord";
    private static final String KEY_Y_COORD = "y_coord";
    private static final String KEY_LAST_LEFT_MARGIN = "last_left_margin";
    private static final String KEY_LAST_TOP_MARGIN = "last_top_margin";
    /**
     * The column is named group_num, whatever the constant is called.
     */
    private static final String KEY_GROUP_ID = "group_num";
    /**
     * Holds 1 when the piece can move and 0 otherwise; getPuzzlePiecesCantMove counts the rows
     * holding 0.
     */
    private static final String CAN_MOVE = "can_move";



    /**
     * Passed to each PuzzlePiece built from a row.
     */
    private Context context;


    /**
     * Lets the caller pick the database name, cursor factory and version instead of the defaults.
     */
    public PuzzlePieceDBHandler(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    public PuzzlePieceDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Binds the handler to one level's table from the start.
     */
    public PuzzlePieceDBHandler(Context context, int level) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.level = level;
    }

    /**
     * Switches later calls to another level's table without reopening the database, since all
     * levels share one database file.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Creates no tables; the per-level tables are made on demand by createTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs only for the step from version 1 to 2 and rebuilds each table from puzzlePiecesKids1 to
     * puzzlePiecesKids followed by LEVELS_COUNT, each in its own transaction. If a statement
     * throws, setTransactionSuccessful is skipped, endTransaction rolls that level back, and the
     * exception stops the loop before later levels.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,  int oldVersion, int newVersion) {
        if (oldVersion==1 && newVersion==2) {

            for(int index = 1; index <= MainActivity.LEVELS_COUNT; index++ ) {
                // Builds the same name as TABLE_PUZZLE_PIECES plus the level, written out here.
                String TABLE_TMP = "puzzlePiecesKids" + index;
                db.beginTransaction();
                try
                {
                    // The temporary copy has the full ten-column layout; it is only executed after
                    // the source table has gained group_num.
                    String CREATE_TABLE_TMP = "CREATE TEMPORARY TABLE " + TABLE_TMP + "_tmp" +
                            "(" +
                            KEY_ID + " INTEGER PRIMARY KEY," +
                            KEY_LEVEL + " INTEGER," +
                            KEY_WIDTH + " INTEGER," +
                            KEY_HEIGHT + " INTEGER," +
                            KEY_X_COORD + " INTEGER," +
                            KEY_Y_COORD + " INTEGER," +
                            KEY_LAST_LEFT_MARGIN + " INTEGER," +
                            KEY_LAST_TOP_MARGIN + " INTEGER," +
                            KEY_GROUP_ID + " INTEGER," +
                            CAN_MOVE + " INTEGER" +
                            ")";

                    // The ALTER must come before the copy, since that SELECT reads group_num from
                    // the old table and would fail without the column.
                    String ADD_GROUP_ID_COL = "alter table " + TABLE_TMP + " add column " + KEY_GROUP_ID + " INTEGER;";
                    db.execSQL(ADD_GROUP_ID_COL);
                    // Rows whose group_num matches "0" are given the value put here before the
                    // copy.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(KEY_GROUP_ID, "");
                    db.update(TABLE_TMP, contentValues, KEY_GROUP_ID + "=?", new String[]{"0"});

                    db.execSQL(CREATE_TABLE_TMP);

                    // Copies every row into the temporary table, listing the columns so their
                    // order matches its layout.
                    String INSERT_INTO_TMP = "insert into " + TABLE_TMP + "_tmp " + " select " + KEY_ID + ", " + KEY_LEVEL + ", " + KEY_WIDTH + ", " + KEY_HEIGHT + ", " + KEY_X_COORD + ", " + KEY_Y_COORD + ", " + KEY_LAST_LEFT_MARGIN + ", " + KEY_LAST_TOP_MARGIN + ", " + KEY_GROUP_ID + ", " + CAN_MOVE + " from " + TABLE_TMP + ";";
                    db.execSQL(INSERT_INTO_TMP);

                    // Dropping and recreating the table gives it the same column order that
                    // createTable uses, which the index-based reads rely on.
                    String DROP_TABLE_TMP = "drop table " + TABLE_TMP + ";";
                    db.execSQL(DROP_TABLE_TMP);

                    String CREATE_TABLE = "create table " + TABLE_TMP + " (id INTEGER PRIMARY KEY," +
                            KEY_LEVEL + " INTEGER," +
                            KEY_WIDTH + " INTEGER," +
                            KEY_HEIGHT + " INTEGER," +
                            KEY_X_COORD + " INTEGER," +
                            KEY_Y_COORD + " INTEGER," +
                            KEY_LAST_LEFT_MARGIN + " INTEGER," +
                            KEY_LAST_TOP_MARGIN + " INTEGER," +
                            KEY_GROUP_ID + " INTEGER," +
                            CAN_MOVE + " INTEGER)";
                    db.execSQL(CREATE_TABLE);

                    // Moves the rows back with their ids kept, then the temporary copy is dropped.
                    String INSERT_INTO = "insert into " + TABLE_TMP + " select " + KEY_ID + ", " + KEY_LEVEL + ", " + KEY_WIDTH + ", " + KEY_HEIGHT + ", " + KEY_X_COORD + ", " + KEY_Y_COORD + ", " + KEY_LAST_LEFT_MARGIN + ", " + KEY_LAST_TOP_MARGIN + ", " + KEY_GROUP_ID + ", " + CAN_MOVE + " from " + TABLE_TMP + "_tmp;";
                    db.execSQL(INSERT_INTO);

                    String DROP_TABLE = "drop table " + TABLE_TMP + "_tmp;";
                    db.execSQL(DROP_TABLE);

                    // Marks this level's work to be committed by endTransaction; without it
                    // everything above is rolled back.
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Creates the current level's table with the ten columns in the order getAllPuzzlePieces reads
     * by index. The statement has no IF NOT EXISTS, so execSQL throws if the table is already
     * there; isTableExist can tell beforehand.
     */
    @Override
    public void createTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        String CREATE_PUZZLE_PIECES_TABLE = "CREATE TABLE " + TABLE + "("

                + KEY_ID + " INTEGER PRIMARY KEY," +
                KEY_LEVEL + " INTEGER," +
                KEY_WIDTH + " INTEGER," +
                KEY_HEIGHT + " INTEGER," +
                KEY_X_COORD + " INTEGER," +
                KEY_Y_COORD + " INTEGER," +
                KEY_LAST_LEFT_MARGIN + " INTEGER," +
                KEY_LAST_TOP_MARGIN + " INTEGER," +
                KEY_GROUP_ID + " INTEGER," +
                CAN_MOVE + " INTEGER" + ")";
        db.execSQL(CREATE_PUZZLE_PIECES_TABLE);

    }

    /**
     * Inserts the piece into the current level's table without an id, so SQLite assigns the
     * INTEGER PRIMARY KEY; the returned row id is not used.
     */
    @Override
    public void addPuzzlePiece(PuzzlePiece pp) {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, pp.getPieceLevel());
        values.put(KEY_WIDTH, pp.getPieceWidth());
        values.put(KEY_HEIGHT, pp.getPieceHeight());
        values.put(KEY_X_COORD, pp.getxCoord());
        values.put(KEY_Y_COORD, pp.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, pp.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, pp.getLastTopMargin());
        values.put(KEY_GROUP_ID, pp.getGroupId());
        // Booleans are stored as 1 or 0 and read back by comparing with 1.
        values.put(CAN_MOVE, pp.isCanMove() ? 1 : 0);
        db.insert(TABLE, null, values);
        db.close();
    }

    /**
     * Overwrites every column except id in the row whose id equals the piece's key id. Returns the
     * number of rows changed: 0 when no row has that id, and at most 1 because id is the primary
     * key.
     */
    @Override
    public int updatePuzzlePiece(PuzzlePiece pp) {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LEVEL, pp.getPieceLevel());
        values.put(KEY_WIDTH, pp.getPieceWidth());
        values.put(KEY_HEIGHT, pp.getPieceHeight());
        values.put(KEY_X_COORD, pp.getxCoord());
        values.put(KEY_Y_COORD, pp.getyCoord());
        values.put(KEY_LAST_LEFT_MARGIN, pp.getLastLeftMargin());
        values.put(KEY_LAST_TOP_MARGIN, pp.getLastTopMargin());
        values.put(KEY_GROUP_ID, pp.getGroupId());
        values.put(CAN_MOVE, pp.isCanMove() ? 1 : 0);
        // updating row
        return db.update(TABLE, values, KEY_ID + " = ?",
                new String[] {String.valueOf(pp.getKeyId())});
    }

    /**
     * Returns the piece with this id from the current level's table, or null when no row matches.
     */
    @Override
    public PuzzlePiece getPuzzlePiece(int id) {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =
                db.query(TABLE,
                        new String[] { KEY_ID, KEY_LEVEL, KEY_WIDTH, KEY_HEIGHT, KEY_X_COORD, KEY_Y_COORD, KEY_LAST_LEFT_MARGIN,KEY_LAST_TOP_MARGIN,KEY_GROUP_ID,CAN_MOVE },
                        KEY_ID + "=?",
                        new String[] { String.valueOf(id) },
                        null,
                        null,
                        null,
                        null);
        PuzzlePiece pp = null;
        if (cursor != null && cursor.moveToFirst()) {
            // Passes columns 0 to 8 to the constructor; can_move at index 9 is set after it.
            pp = new PuzzlePiece(this.context, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
                    cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),cursor.getInt(7),
                    cursor.getInt(8));
            pp.setCanMove(cursor.getInt(9) == 1);
        }
        cursor.close();
        return pp;
    }


    /**
     * Builds one piece per row, and an empty table gives an empty list. SELECT * returns columns
     * in definition order, so indices 0 to 9 line up with id through can_move as laid out by
     * createTable and onUpgrade.
     */
    @Override
    public List<PuzzlePiece> getAllPuzzlePieces() {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        List<PuzzlePiece> puzzlePiecesList = new ArrayList<PuzzlePiece>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PuzzlePiece pp = new PuzzlePiece(this.context);
                pp.setKeyId(cursor.getInt(0));
                pp.setPieceLevel(cursor.getInt(1));
                pp.setPieceWidth(cursor.getInt(2));
                pp.setPieceHeight(cursor.getInt(3));
                pp.setxCoord(cursor.getInt(4));
                pp.setyCoord(cursor.getInt(5));
                pp.setLastLeftMargin(cursor.getInt(6));
                pp.setLastTopMargin(cursor.getInt(7));
                pp.setGroupId(cursor.getInt(8));
                pp.setCanMove(cursor.getInt(9) == 1);
                // Adding piece to list
                puzzlePiecesList.add(pp);
            } while (cursor.moveToNext());
        }
        // return piece list
        cursor.close();
        return puzzlePiecesList;
    }

    /**
     * Fetches all rows of the current level's table and returns true when there is at least one.
     * The query throws if that table does not exist.
     */
    @Override
    public boolean isTableNotEmpty() {
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
        boolean notEmpty = false;
        if (cursor.getCount() > 0) {
            notEmpty = true;
        }
        cursor.close();
        return notEmpty;
    }


    /**
     * Looks up the level's table name in sqlite_master; any matching row means the table is
     * present. The name is built from a constant and an int, so the quoted text holds only letters
     * and digits.
     */
    @Override
    public boolean isTableExist() {
        SQLiteDatabase db = this.getWritableDatabase();
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                + TABLE + "'", null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Removes the row whose id equals the piece's key id; nothing happens if no row matches.
     */
    @Override
    public void deletePuzzlePiece(PuzzlePiece pp) {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, KEY_ID + " = ?",
                new String[] { String.valueOf(pp.getKeyId()) });
        db.close();
    }

    /**
     * Deletes every row of the current level's table but keeps the table, so afterwards
     * isTableExist stays true and isTableNotEmpty returns false.
     */
    @Override
    public void clearTable() {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, null, null);
        db.close();
    }

    /**
     * Same effect as clearTable: all rows are removed and the table stays.
     */
    @Override
    public void deleteAll() {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, null, null);
        db.close();
    }

    /**
     * Counts rows by loading all of them into a cursor and reading its size.
     */
    @Override
    public int getPuzzlePiecesCount() {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        String countQuery = "SELECT  * FROM " + TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts the rows whose can_move is 0, that is, the pieces that cannot move.
     */
    @Override
    public int getPuzzlePiecesCantMove() {
        String TABLE = TABLE_PUZZLE_PIECES + this.level;
        String countQuery = "SELECT  * FROM " + TABLE + " WHERE " + CAN_MOVE + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] {String.valueOf(0)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }



}
