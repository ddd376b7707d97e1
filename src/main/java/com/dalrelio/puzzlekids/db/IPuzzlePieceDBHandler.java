/*
 * Declares storage of puzzle pieces in a table: creating it and checking that it exists or holds
 * rows, adding, reading, updating and deleting pieces, clearing it, and counting pieces.
 */
package com.dalrelio.puzzlekids.db;

import com.dalrelio.puzzlekids.PuzzlePiece;

import java.util.List;

/**
 * The saved pieces of one level's puzzle.
 */
public interface IPuzzlePieceDBHandler {
    void createTable();

    void addPuzzlePiece(PuzzlePiece pp);

    int updatePuzzlePiece(PuzzlePiece pp);

    PuzzlePiece getPuzzlePiece(int id);

    List<PuzzlePiece> getAllPuzzlePieces();

    boolean isTableNotEmpty();

    boolean isTableExist();

    void deletePuzzlePiece(PuzzlePiece pp);

    void clearTable();

    void deleteAll();

    int getPuzzlePiecesCount();

    int getPuzzlePiecesCantMove();
}
