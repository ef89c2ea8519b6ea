/*
 * Fills a SettingsActivity's appConfig, localStore and statsReporter fields from three providers
 * through Dagger's MembersInjector. create passes its arguments to the constructor in the same
 * order. Because assertionsOff is set true, none of the constructor's three null checks throws, so
 * a null provider is stored and fails only when injectMembers calls get() on it.
 */
package com.zenviria.ligg.download;

import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.stats.report.StatsReporter;
import com.zenviria.ligg.store.LocalStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SettingsActivityInjector implements MembersInjector<SettingsActivity> {
  private static final boolean assertionsOff;
  private final Provider<AppConfig> configProvider;

  private final Provider<LocalStore> localStoreProvider;

  private final Provider<StatsReporter> statsProvider;

  static {
    assertionsOff = true;
  }

  public SettingsActivityInjector(
      Provider<AppConfig> configProvider,
      Provider<LocalStore> localStoreProvider,
      Provider<StatsReporter> statsProvider) {
    if (!assertionsOff  && configProvider == null) {
      throw new AssertionError();
    }
    this.configProvider = configProvider;
    if (!assertionsOff  && localStoreProvider == null) {
      throw new AssertionError();
    }
    this.localStoreProvider = localStoreProvider;
    if (!assertionsOff  && statsProvider == null) {
      throw new AssertionError();
    }
    this.statsProvider = statsProvider;
  }

  public static MembersInjector<SettingsActivity> create(
      Provider<AppConfig> configProvider,
      Provider<LocalStore> localStoreProvider,
      Provider<StatsReporter> statsProvider) {
    return new SettingsActivityInjector(configProvider, localStoreProvider, statsProvider);
  }

  @Override
  public void injectMembers(SettingsActivity instance) {
    // Rejecting a null target first means no provider is queried for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Providers are read in the order config, store, reporter, one get() each per injection; if
    // one get() throws, the fields after it stay unassigned.
    instance.appConfig = configProvider.get();
    instance.localStore = localStoreProvider.get();
    instance.statsReporter = statsProvider.get();
  }
}
