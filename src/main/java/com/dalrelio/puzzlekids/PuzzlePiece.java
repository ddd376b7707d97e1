/*
 * An image view that is one puzzle piece and carries its own state. This state is its key id and
 * level, its size and coordinates, its last left and top margins, its group, its row and column,
 * its offsets, and whether it may move. The long constructor sets the stored values at once. The
 * short one leaves ints at 0 and movement allowed. getTolerance gives a distance based on the
 * piece's size, and getlParam returns the piece's layout params as RelativeLayout params.
 */
package com.dalrelio.puzzlekids;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class PuzzlePiece extends AppCompatImageView {

    private int keyId;
    private int pieceLevel;

    public int pieceWidth;

    public int pieceHeight;

    public int xCoord;
    public int yCoord;
    /**
     * Set only through setOriginalResource; it stays null until then.
     */
    private Bitmap originalResource;

    /**
     * Margins kept apart from the live layout params; they are changed only by the constructor and
     * the setters.
     */
    public int lastLeftMargin, lastTopMargin;

    private int groupId;

    public int row, column;
    public int offsetX = 0;
    public int offsetY = 0;
    public int originSizeX =0;
    public int originSizeY =0;
    /**
     * Public and also reachable through isCanMove and setCanMove, so both routes change the same
     * field.
     */
    public boolean canMove = true;

    /**
     * Every field other than canMove stays 0 or null until it is set.
     */
    public PuzzlePiece(Context context) {
        super(context);
    }

    public PuzzlePiece(Context context, int keyId, int pieceLevel,
                       int pieceWidth, int pieceHeight,
                       int xCoord, int yCoord, int lastLeftMargin, int lastTopMargin, int groupId) {

        super(context);
        this.keyId = keyId;
        this.pieceLevel = pieceLevel;
        this.pieceWidth = pieceWidth;
        this.pieceHeight = pieceHeight;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.lastLeftMargin =lastLeftMargin;
        this.lastTopMargin =lastTopMargin;
        this.groupId = groupId;
    }

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public int getPieceLevel() {
        return pieceLevel;
    }

    public void setPieceLevel(int pieceLevel) {
        this.pieceLevel = pieceLevel;
    }


    public Bitmap getOriginalResource() {
        return originalResource;
    }

    public void setOriginalResource(Bitmap originalResource) {
        this.originalResource = originalResource;
    }

    public int getxCoord() {
        return xCoord;
    }

    public void setxCoord(int x) {
        this.xCoord = x;
    }

    public int getyCoord() {
        return yCoord;
    }

    public void setyCoord(int y) {
        this.yCoord = y;
    }

    public int getPieceWidth() {
        return pieceWidth;
    }

    public void setPieceWidth(int pieceWidth) {
        this.pieceWidth = pieceWidth;
    }

    public int getPieceHeight() {
        return pieceHeight;
    }

    public void setPieceHeight(int pieceHeight) {
        this.pieceHeight = pieceHeight;
    }



    /**
     * One tenth of the piece's diagonal. For example, a 300x400 piece gives
     * sqrt(90000+160000)=500, so 500/10=50. A 0x0 piece gives 0.
     */
    public double getTolerance() {
        return Math.sqrt(Math.pow(pieceWidth, 2) + Math.pow(pieceHeight, 2)) / 10;
    }

    /**
     * Casts whatever layout params the view holds. The result is null before any params are set,
     * and params of another layout type throw ClassCastException.
     */
    public RelativeLayout.LayoutParams getlParam(){
        return  (RelativeLayout.LayoutParams) getLayoutParams();
    }

    public int getLastLeftMargin() {
        return lastLeftMargin;
    }

    public void setLastLeftMargin(int lastLeftMargin) {
        this.lastLeftMargin = lastLeftMargin;
    }

    public int getLastTopMargin() {
        return lastTopMargin;
    }

    public void setLastTopMargin(int lastTopMargin) {
        this.lastTopMargin = lastTopMargin;
    }

    public void setGroupId(int groupId){
        this.groupId=groupId;
    }

    public int getGroupId(){
        return groupId;
    }

}
