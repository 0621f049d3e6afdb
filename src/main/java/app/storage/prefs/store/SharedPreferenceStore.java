/*
 * Stores settings in SharedPreferences files, one file per section, read in private mode. Reads go
 * straight to the file. Each put first commits any edit still pending and then opens a new editor
 * holding only its own value. So a chain of puts commits every value except the last as it goes,
 * and save() commits the last one. Only one editor is ever pending at a time.
 */
package app.storage.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sections are SharedPreferences files; changes are kept until save() writes them.
 */
public class SharedPreferenceStore implements PreferenceStore {
    private final Context context;
    private SharedPreferences.Editor editor;

    public SharedPreferenceStore(Context context) {
        // Uses the application context where there is one, so a store made from an activity does
        // not hold on to that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences section(String section) {
        return context.getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String section, String key) {
        // A key that was never written reads as an empty string, not null.
        return section(section).getString(key, "");
    }

    public int getInt(String section, String key, int defaultValue) {
        return section(section).getInt(key, defaultValue);
    }

    public SharedPreferenceStore putString(String section, String key, String value) {
        // Commits the previous pending put before replacing the editor, so no earlier value is
        // dropped. Example: putString(a).putString(b).save() commits a here, then commits b in
        // save().
        save();
        editor = section(section).edit().putString(key, value);
        return this;
    }

    public SharedPreferenceStore putInt(String section, String key, int value) {
        save();
        editor = section(section).edit().putInt(key, value);
        return this;
    }

    public void save() {
        // Does nothing when no put is pending; the editor is cleared after commit so a second
        // save() does not commit again.
        if (editor != null) {
            editor.commit();
            editor = null;
        }
    }
}
