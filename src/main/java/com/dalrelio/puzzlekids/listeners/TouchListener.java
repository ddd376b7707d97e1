package com.dalrelio.puzzlekids.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrelio.puzzlekids.PuzzleActivity;
import com.dalrelio.puzzlekids.PuzzlePiece;
import com.dalrelio.puzzlekids.db.PuzzlePieceDBHandler;
import com.dalrelio.puzzlekids.utils.Sound;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags a piece together with every piece of its group. Dropped within the piece's tolerance of
 * its home, the group snaps home, locks and goes to the back. Dropped where a loose grid
 * neighbour lies in its right place relative to one of its pieces, the group aligns to it and
 * joins the neighbour's group. Each piece that moved is saved, and the game ends once no piece
 * can move.
 */
public class TouchListener implements View.OnTouchListener {
    private final PuzzleActivity activity;
    private final PuzzlePieceDBHandler db;
    private float lastX, lastY;

    public TouchListener(PuzzleActivity activity, PuzzlePieceDBHandler db) {
        this.activity = activity;
        this.db = db;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        PuzzlePiece piece = (PuzzlePiece) view;
        if (!piece.canMove) {
            return true;
        }
        List<PuzzlePiece> group = groupOf(piece.getGroupId());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                for (PuzzlePiece member : group) {
                    member.bringToFront();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - lastX);
                int dy = Math.round(event.getRawY() - lastY);
                lastX += dx;
                lastY += dy;
                moveBy(group, dx, dy);
                break;
            case MotionEvent.ACTION_UP:
                drop(piece, group);
                break;
        }
        return true;
    }

    private void drop(PuzzlePiece piece, List<PuzzlePiece> group) {
        RelativeLayout.LayoutParams params = piece.getlParam();
        if (Math.hypot(params.leftMargin - piece.xCoord, params.topMargin - piece.yCoord) <= piece.getTolerance()) {
            moveBy(group, piece.xCoord - params.leftMargin, piece.yCoord - params.topMargin);
            for (PuzzlePiece member : group) {
                member.canMove = false;
                PuzzleActivity.sendViewToBack(member);
            }
            Sound.playSound(Sound.SoundType.CHPOK);
        } else {
            joinNeighbour(group);
        }
        for (PuzzlePiece member : group) {
            member.setLastLeftMargin(member.getlParam().leftMargin);
            member.setLastTopMargin(member.getlParam().topMargin);
            db.updatePuzzlePiece(member);
        }
        if (activity.isGameOver()) {
            activity.gameOver();
        }
    }

    /**
     * Aligns the group to the first loose grid neighbour of one of its pieces that lies within the
     * tolerance of its right place, and gives the group that neighbour's group id.
     */
    private void joinNeighbour(List<PuzzlePiece> group) {
        int cols = activity.cols;
        int rows = activity.pieces.size() / cols;
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (PuzzlePiece member : group) {
            for (int[] step : steps) {
                int row = member.row + step[0];
                int column = member.column + step[1];
                if (row < 0 || row >= rows || column < 0 || column >= cols) {
                    continue;
                }
                PuzzlePiece neighbour = activity.pieces.get(row * cols + column);
                if (!neighbour.canMove || neighbour.getGroupId() == member.getGroupId()) {
                    continue;
                }
                int dx = (neighbour.getlParam().leftMargin - neighbour.xCoord) - (member.getlParam().leftMargin - member.xCoord);
                int dy = (neighbour.getlParam().topMargin - neighbour.yCoord) - (member.getlParam().topMargin - member.yCoord);
                if (Math.hypot(dx, dy) <= member.getTolerance()) {
                    moveBy(group, dx, dy);
                    for (PuzzlePiece joined : group) {
                        joined.setGroupId(neighbour.getGroupId());
                    }
                    Sound.playSound(Sound.SoundType.CHPOK);
                    return;
                }
            }
        }
    }

    private List<PuzzlePiece> groupOf(int groupId) {
        List<PuzzlePiece> group = new ArrayList<>();
        for (PuzzlePiece piece : activity.pieces) {
            if (piece.getGroupId() == groupId) {
                group.add(piece);
            }
        }
        return group;
    }

    private static void moveBy(List<PuzzlePiece> group, int dx, int dy) {
        for (PuzzlePiece member : group) {
            RelativeLayout.LayoutParams params = member.getlParam();
            params.leftMargin += dx;
            params.topMargin += dy;
            member.setLayoutParams(params);
        }
    }
}
