/*
 * Shows the preferences from main_preferences and keeps each entry's summary line showing its
 * current stored value. onCreate registers the fragment as a change listener on the screen's
 * shared preferences. onResume refreshes every summary, and onSharedPreferenceChanged refreshes
 * only the changed key. Both go through updatePreference. That method picks a list entry's label,
 * a formatted string set for task and dictionary types, a masked password, or the plain string,
 * with a placeholder when it is empty.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import java.util.Objects;
import java.util.Set;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;

public class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.main_preferences);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        // Listening on the screen's own preferences means every edit made here triggers
        // onSharedPreferenceChanged for the edited key.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Walks only two levels. Direct children of a top-level group are updated, but the group
        // entry itself gets no summary.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof PreferenceGroup) {
                for (int j = 0; j < ((PreferenceGroup) p).getPreferenceCount(); j++) {
                    Preference prefChild = ((PreferenceGroup) p).getPreference(j);
                    updatePreference(prefChild, prefChild.getKey());
                }
            } else {
                updatePreference(p, p.getKey());
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Change callbacks can arrive while the fragment is detached. getString and findPreference
        // need an attached fragment, so those calls are skipped.
        if (!isAdded()) {
            return;
        }
        Preference pref = findPreference(key);
        updatePreference(pref, key);
    }

    @SuppressWarnings("deprecation")
    private void updatePreference(Preference preference, String key) {
        // findPreference returns null for keys not shown on this screen, such as values written
        // elsewhere, so those are ignored.
        if (preference == null) {
            return;
        }
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // For lists the summary is the human-readable label of the selected entry, not the
            // stored value.
            preference.setSummary(listPref.getEntry());
            return;
        }
        String res;
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // These two keys hold string sets. Calling getString on them would throw
        // ClassCastException, so they are read with getStringSet.
        boolean taskTypes = Objects.equals(key, getString(R.string.pref_key_task_types));
        if (taskTypes) {
            Set<String> valueParam = prefs.getStringSet(getString(R.string.pref_key_task_types), null);
            if (valueParam != null) {
                res = CommonFunc.getArrayParamString(valueParam, true, ComplexTypes.loadDataType.Tasks);
                // Every comma in the joined text becomes a comma plus a line break, so a result
                // like "A,B" shows as two lines in the summary.
                res = res.replace(",", ", \n");
            } else {
                res = "Ошибка! Не удалось извлечь параметр";
            }
        } else if (Objects.equals(key, getString(R.string.pref_key_dict_types))) {
            Set<String> valueParam = prefs.getStringSet(getString(R.string.pref_key_dict_types), null);
            if (valueParam != null) {
                res = CommonFunc.getArrayParamString(valueParam, true, ComplexTypes.loadDataType.Dictionaries);
                res = res.replace(",", ", \n");
            } else {
                res = "Ошибка! Не удалось извлечь параметр";
            }
        } else {
            res = prefs.getString(key, "");
        }

        // Password keys always go through getPasswordView, even when empty, so they never show the
        // "Не заполнено" placeholder.
        if (Objects.equals(key, getString(R.string.pref_key_server_password)) || Objects.equals(key, getString(R.string.pref_key_user_password))) {
            preference.setSummary(CommonFunc.getPasswordView(res));
        } else {
            if (res.length() != 0) {
                preference.setSummary(res);
            } else {
                preference.setSummary("Не заполнено");
            }
        }
    }
}
