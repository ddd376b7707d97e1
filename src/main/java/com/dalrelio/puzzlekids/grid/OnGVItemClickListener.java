package com.dalrelio.puzzlekids.grid;

/**
 * Told when a level's thumbnail is tapped: pos is the level's 1-based position in its category,
 * path the asset path of its picture.
 */
public interface OnGVItemClickListener {
    void OnGVItemClick(int pos, String path);
}
