package com.zenviria.ligg.download.fragment;

import com.zenviria.ligg.storage.StorageSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets FinishedFragment.storage from the provider on every injectMembers call. A null fragment
 * throws. The constructor's assert checks the provider only when assertions are enabled.
 */
public final class FinishedFragmentInjector implements MembersInjector<FinishedFragment> {
  private final Provider<StorageSettings> storageProvider;

  public FinishedFragmentInjector(Provider<StorageSettings> storageProvider) {
    assert storageProvider != null;
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<FinishedFragment> create(
      Provider<StorageSettings> storageProvider) {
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
