/*
 * Reads one string setting, looked up by section and key.
 */
package app.storage.prefs.store;

/**
 * Key/value settings grouped in sections.
 */
public interface PreferenceStore {
    String getString(String section, String key);
}
