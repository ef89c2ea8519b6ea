package com.zenviria.ligg.store;

/**
 * Local storage handed to SettingsActivity by its injector. No screen reads from it yet, so it
 * holds no members.
 */
public class LocalStore {
}
