/*
 * Builds one page of a level-choice pager as a grid of square thumbnails. The page number, passed
 * in through the argument bundle, fixes which levels the page covers. Each thumbnail is decoded
 * from an asset whose path is built from the shared category folder and the level's position. A
 * tap passes that position and path to the hosting activity, which must implement
 * OnGVItemClickListener.
 */
package com.dalrelio.puzzlekids.levelselection;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalrelio.puzzlekids.MainActivity;
import com.dalrelio.puzzlekids.R;
import com.dalrelio.puzzlekids.grid.OnGVItemClickListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the level screen: page p shows the thumbnails of the category's levels 4p + 1 to
 * 4p + 4 (up to MainActivity.LEVELS_COUNT), each from assets/<folderCategory>/<pos>.jpg. A tap
 * hands the level's position and picture path to the activity.
 */
public class GameSelectFragment extends Fragment {
    private static final String ARG_PAGE = "page";
    private static final int LEVELS_PER_PAGE = 4;

    public static GameSelectFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        GameSelectFragment fragment = new GameSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_game_select, container, false);
        // Page 0 starts at level 1, and page 2 starts at 2 * 4 + 1 = 9.
        int first = requireArguments().getInt(ARG_PAGE) * LEVELS_PER_PAGE + 1;
        // The last page may hold fewer than four. With 28 levels, page 6 starts at 25 and shows
        // min(4, 28 - 25 + 1) = 4. With 26 levels it would show 2.
        int count = Math.min(LEVELS_PER_PAGE, MainActivity.LEVELS_COUNT - first + 1);
        // Both the column width and each cell's side come from the shared pagerWidth, truncated to
        // whole pixels.
        int size = (int) MainActivity.pagerWidth;
        grid.setColumnWidth(size);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public String getItem(int position) {
                return MainActivity.folderCategory + "/" + (first + position) + ".jpg";
            }

            @Override
            public long getItemId(int position) {
                // The item id is the level's position in the category, and the click listener
                // passes it on as pos.
                return first + position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new ImageView is made on each call and convertView is not reused, so every
                // bind decodes the picture again.
                ImageView thumbnail = new ImageView(parent.getContext());
                thumbnail.setLayoutParams(new GridView.LayoutParams(size, size));
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try (InputStream stream = parent.getContext().getAssets().open(getItem(position))) {
                    thumbnail.setImageBitmap(BitmapFactory.decodeStream(stream));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return thumbnail;
            }
        });
        // requireActivity throws if the fragment is detached, and the cast throws if the activity
        // does not implement the listener.
        grid.setOnItemClickListener((parent, view, position, id) ->
                ((OnGVItemClickListener) requireActivity()).OnGVItemClick((int) id, (String) parent.getItemAtPosition(position)));
        return grid;
    }
}
