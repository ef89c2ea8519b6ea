/*
 * Dagger members injector that fills FolderActivity.mPreferenceManager from a Provider<AppConfig>;
 * the activity calls BroApp.getComponent().inject(this) before it reads that field.
 */
package com.zenviria.ligg.download.folr;

import com.zenviria.ligg.config.AppConfig;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class FolderActivity_MembersInjector implements MembersInjector<FolderActivity> {

  private final Provider<AppConfig> mPreferenceManagerProvider;

  public FolderActivity_MembersInjector(Provider<AppConfig> mPreferenceManagerProvider) {
    this.mPreferenceManagerProvider = mPreferenceManagerProvider;
  }

  public static MembersInjector<FolderActivity> create(
      Provider<AppConfig> mPreferenceManagerProvider) {
    return new FolderActivity_MembersInjector(mPreferenceManagerProvider);
  }


  @Override
  public void injectMembers(FolderActivity instance) {
    // A null instance fails at once, before the provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPreferenceManager = mPreferenceManagerProvider.get();
  }

  /**
   * Static form taking the provider directly; does the same assignment as injectMembers.
   */
  public static void injectMPreferenceManager(FolderActivity instance,
      Provider<AppConfig> mPreferenceManagerProvider) {
    instance.mPreferenceManager = mPreferenceManagerProvider.get();
  }
}
