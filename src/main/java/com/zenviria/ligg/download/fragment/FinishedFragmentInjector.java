/*
 * Dagger members injector for FinishedFragment: each injectMembers call takes one AppConfig from
 * the provider and assigns it to the fragment's storage field, throwing NullPointerException for a
 * null fragment.
 */
package com.zenviria.ligg.download.fragment;

import com.zenviria.ligg.config.AppConfig;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FinishedFragmentInjector implements MembersInjector<FinishedFragment> {
  private final Provider<AppConfig> storageProvider;

  public FinishedFragmentInjector(Provider<AppConfig> storageProvider) {
    assert storageProvider != null;
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<FinishedFragment> create(
      Provider<AppConfig> storageProvider) {
    return new FinishedFragmentInjector(storageProvider);
  }

  @Override
  public void injectMembers(FinishedFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.storage = storageProvider.get();
  }
}
