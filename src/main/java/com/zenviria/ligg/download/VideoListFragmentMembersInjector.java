package com.zenviria.ligg.download;

import com.zenviria.ligg.config.AppConfig;

/**
 * Fills VideoListFragment.settings, which the download listeners pass to createRequest and toTask.
 */
public final class VideoListFragmentMembersInjector implements a.a_2<VideoListFragment> {
    private final javax.a.a_2<AppConfig> settingsProvider;

    public VideoListFragmentMembersInjector(
            javax.a.a_2<AppConfig> settingsProvider) {
        // Checked only when Java assertions are enabled.
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static a.a_2<VideoListFragment> create(
            javax.a.a_2<AppConfig> settingsProvider) {
        return new VideoListFragmentMembersInjector(settingsProvider);
    }

    @Override
    public void injectMembers(VideoListFragment instance) {
        // A null fragment is rejected here rather than failing later.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.settings = settingsProvider.b();
    }
}
