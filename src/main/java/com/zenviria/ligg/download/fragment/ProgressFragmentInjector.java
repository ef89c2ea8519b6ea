/*
 * Assigns ProgressFragment's storage field, the shared AppConfig, from a provider. AppComponent
 * builds a new instance of this injector through create for each injection and runs it once.
 */
package com.zenviria.ligg.download.fragment;

import com.zenviria.ligg.config.AppConfig;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ProgressFragment.storage from the provider on every injectMembers call. A null fragment
 * throws. The constructor's assert checks the provider only when assertions are enabled.
 */
public final class ProgressFragmentInjector implements MembersInjector<ProgressFragment> {
  private final Provider<AppConfig> storageProvider;

  public ProgressFragmentInjector(Provider<AppConfig> storageProvider) {
    assert storageProvider != null;
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<ProgressFragment> create(
      Provider<AppConfig> storageProvider) {
    // Returns the general MembersInjector type, so callers depend only on injectMembers.
    return new ProgressFragmentInjector(storageProvider);
  }

  @Override
  public void injectMembers(ProgressFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on every injection, so the provider decides whether fragments share one
    // config. AppComponent's provider always returns the same one.
    instance.storage = storageProvider.get();
  }
}
