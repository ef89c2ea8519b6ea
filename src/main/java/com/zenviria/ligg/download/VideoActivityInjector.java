/*
 * Supplies a VideoActivity with an AppConfig through Dagger's MembersInjector, with create as a
 * static factory. The constructor keeps the provider without rejecting null because assertionsOff
 * is fixed true.
 */
package com.zenviria.ligg.download;

import com.zenviria.ligg.config.AppConfig;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class VideoActivityInjector implements MembersInjector<VideoActivity> {
  private static final boolean assertionsOff;
  private final Provider<AppConfig> configProvider;

  static {
    assertionsOff = true;
  }

  public VideoActivityInjector(Provider<AppConfig> configProvider) {
    if (!assertionsOff  && configProvider == null) {
      throw new AssertionError();
    }
    this.configProvider = configProvider;
  }

  public static MembersInjector<VideoActivity> create(
      Provider<AppConfig> configProvider) {
    return new VideoActivityInjector(configProvider);
  }

  @Override
  public void injectMembers(VideoActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The AppConfig goes into VideoActivity's field named settings and is obtained from the
    // provider's get() on each injection.
    instance.settings = configProvider.get();
  }
}
