package com.nortenex.audioscriptureministries.contact;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Two fixed tabs in the order ContactUsActivity adds them: 0 is the audio message, 1 the written
 * message.
 */
public class AudioToWrittenContactTabAdapter extends FragmentStatePagerAdapter {

    public AudioToWrittenContactTabAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int tabNumber) {
        // Any index other than 0 yields the written message tab.
        if (tabNumber == 0) {
            return new AudioMessageContactFragment();
        } else {
            return new WrittenMessageContactFragment();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
