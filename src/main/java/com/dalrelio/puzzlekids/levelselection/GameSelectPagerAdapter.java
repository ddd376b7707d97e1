package com.dalrelio.puzzlekids.levelselection;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dalrelio.puzzlekids.MainActivity;

/**
 * The pages of the level screen, MainActivity.getPageCount() of them. Positions on the pages
 * count within the category, so its first global level, startPosition, is not needed here.
 */
public class GameSelectPagerAdapter extends FragmentStatePagerAdapter {

    public GameSelectPagerAdapter(FragmentManager fm, int startPosition) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return GameSelectFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return MainActivity.getPageCount();
    }
}
