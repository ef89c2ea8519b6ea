/*
 * Keeps one AppConfig, one LocalStore and one StatsReporter for as long as the component lives,
 * and fills them into screens when asked. Screens reach it through BroApp.getComponent, so a
 * screen can only be injected after BroApp.onCreate has built the component. Android runs that
 * before any activity starts. SettingsActivity, for example, calls inject first thing in its
 * onCreate. Each screen gets only what its injector asks for: SettingsActivity gets all three
 * objects, and every other screen gets the config alone.
 */
package com.zenviria.ligg;

import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.DownloadSheet;
import com.zenviria.ligg.download.DownloadSheetInjector;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.FilesActInjector;
import com.zenviria.ligg.download.SettingsActivity;
import com.zenviria.ligg.download.SettingsActivityInjector;
import com.zenviria.ligg.download.VideoActivity;
import com.zenviria.ligg.download.VideoActivityInjector;
import com.zenviria.ligg.download.VideoListFragment;
import com.zenviria.ligg.download.VideoListFragmentMembersInjector;
import com.zenviria.ligg.download.folr.FolderActivity;
import com.zenviria.ligg.download.folr.FolderActivity_MembersInjector;
import com.zenviria.ligg.download.fragment.FinishedFragment;
import com.zenviria.ligg.download.fragment.FinishedFragmentInjector;
import com.zenviria.ligg.download.fragment.ProgressFragment;
import com.zenviria.ligg.download.fragment.ProgressFragmentInjector;
import com.zenviria.ligg.stats.report.StatsReporter;
import com.zenviria.ligg.store.LocalStore;

import javax.inject.Provider;

/**
 * Joins the screens to their injectors. BroApp makes one component; each inject(x) runs the
 * existing injector of x's class with providers that always hand out the same AppConfig,
 * LocalStore and StatsReporter.
 */
public class AppComponent {
    private final Provider<AppConfig> configProvider;
    private final Provider<LocalStore> localStoreProvider;
    private final Provider<StatsReporter> statsProvider;

    public AppComponent(AppConfig appConfig) {
        // The config comes from BroApp, while the store and the reporter are built right here.
        // Each one is created once per component, and its provider then returns that same object
        // on every get.
        configProvider = provider(appConfig);
        localStoreProvider = provider(new LocalStore());
        statsProvider = provider(new StatsReporter());
    }

    /**
     * Nothing is created lazily here. The provider returns the object captured at construction, so
     * two screens injected at different times share the same instance.
     */
    private static <T> Provider<T> provider(final T instance) {
        return new Provider<T>() {
            @Override
            public T get() {
                return instance;
            }
        };
    }

    public void inject(DownloadSheet sheet) {
        // Each call builds a new injector and uses it at once. Injectors keep nothing between
        // calls except the provider, so building a new one each time changes no result.
        DownloadSheetInjector.create(configProvider).injectMembers(sheet);
    }

    public void inject(FilesAct activity) {
        FilesActInjector.create(configProvider).injectMembers(activity);
    }

    public void inject(VideoActivity activity) {
        VideoActivityInjector.create(configProvider).injectMembers(activity);
    }

    public void inject(VideoListFragment fragment) {
        VideoListFragmentMembersInjector.create(configProvider).injectMembers(fragment);
    }

    public void inject(FinishedFragment fragment) {
        FinishedFragmentInjector.create(configProvider).injectMembers(fragment);
    }

    public void inject(ProgressFragment fragment) {
        ProgressFragmentInjector.create(configProvider).injectMembers(fragment);
    }

    public void inject(FolderActivity activity) {
        FolderActivity_MembersInjector.create(configProvider).injectMembers(activity);
    }

    /**
     * This is the only screen whose injector takes the local store and the stats reporter in
     * addition to the config.
     */
    public void inject(SettingsActivity activity) {
        SettingsActivityInjector.create(configProvider, localStoreProvider, statsProvider)
                .injectMembers(activity);
    }
}
