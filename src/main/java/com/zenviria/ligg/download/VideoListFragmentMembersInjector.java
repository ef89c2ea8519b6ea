/*
 * Dagger members injector for VideoListFragment: create wraps an AppConfig provider, and
 * injectMembers copies one value from it into the fragment, rejecting a null fragment.
 */
package com.zenviria.ligg.download;

import com.zenviria.ligg.config.AppConfig;

/**
 * Fills VideoListFragment.settings, which the download listeners pass to createEntity and createTask.
 */
public final class VideoListFragmentMembersInjector implements dagger.MembersInjector<VideoListFragment> {
    private final javax.inject.Provider<AppConfig> settingsProvider;

    public VideoListFragmentMembersInjector(
            javax.inject.Provider<AppConfig> settingsProvider) {
        // A Java assert only runs when assertions are enabled, so without them a null provider
        // passes and fails later at get.
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static dagger.MembersInjector<VideoListFragment> create(
            javax.inject.Provider<AppConfig> settingsProvider) {
        return new VideoListFragmentMembersInjector(settingsProvider);
    }

    @Override
    public void injectMembers(VideoListFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked again on every call, so each injection takes whatever AppConfig it
        // supplies at that moment.
        instance.settings = settingsProvider.get();
    }
}
