/*
 * Sets DownloadSheet.appConfig from an AppConfig provider through Dagger's MembersInjector, with
 * create as a static factory for the constructor. assertionsOff is fixed true in the static block,
 * so the constructor keeps a null provider without throwing.
 */
package com.zenviria.ligg.download;

import com.zenviria.ligg.config.AppConfig;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class DownloadSheetInjector implements MembersInjector<DownloadSheet> {
  private static final boolean assertionsOff;
  private final Provider<AppConfig> configProvider;

  static {
    assertionsOff = true;
  }

  public DownloadSheetInjector(Provider<AppConfig> configProvider) {
    if (!assertionsOff  && configProvider == null) {
      throw new AssertionError();
    }
    this.configProvider = configProvider;
  }

  public static MembersInjector<DownloadSheet> create(
      Provider<AppConfig> configProvider) {
    return new DownloadSheetInjector(configProvider);
  }

  @Override
  public void injectMembers(DownloadSheet instance) {
    // A null target throws before get() is called; otherwise the provider is queried once per
    // injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.appConfig = configProvider.get();
  }
}
