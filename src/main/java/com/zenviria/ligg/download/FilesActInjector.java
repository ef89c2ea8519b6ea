/*
 * Assigns an AppConfig from the held provider to a FilesAct instance through Dagger's
 * MembersInjector, with create as a static factory. assertionsOff is fixed true, so the
 * constructor stores the provider without rejecting null.
 */
package com.zenviria.ligg.download;

import com.zenviria.ligg.config.AppConfig;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class FilesActInjector implements MembersInjector<FilesAct> {
  private static final boolean assertionsOff;
  private final Provider<AppConfig> configProvider;

  static {
    assertionsOff = true;
  }

  public FilesActInjector(Provider<AppConfig> configProvider) {
    if (!assertionsOff  && configProvider == null) {
      throw new AssertionError();
    }
    this.configProvider = configProvider;
  }

  public static MembersInjector<FilesAct> create(
      Provider<AppConfig> configProvider) {
    return new FilesActInjector(configProvider);
  }

  @Override
  public void injectMembers(FilesAct instance) {
    // A null target throws NullPointerException before get() is called on the provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // FilesAct's appConfig field receives the AppConfig instance.
    instance.appConfig = configProvider.get();
  }
}
