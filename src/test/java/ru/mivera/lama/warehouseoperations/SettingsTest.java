/*
 * Opens the settings screen after a task download and checks the preference summaries: the server
 * address shown as stored, the user password masked, the empty server password shown as a fixed
 * text, and the task types shown by their display names. Changing the user login updates its
 * summary at once. Leaving the screen then asks a question under ReconnectAndClearDB, and a Yes
 * empties Tasks and starts AuthActivity.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;


import org.junit.Test;
import org.robolectric.Robolectric;


public class SettingsTest extends ServerTestBase {

    @Test
    public void summariesMaskedAndAChangeClearsTheDatabaseAndReturnsToLogIn() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tasks are loaded first so the later clear can be seen to empty the table.
        waitFor(() -> DownloadTest.count("Tasks") == 7);

        PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The preferences sit in a framework PreferenceFragment in ll_pref_data, reached through
        // getFragmentManager rather than the support manager.
        PreferenceFragment fragment = (PreferenceFragment) pref.getFragmentManager().findFragmentById(R.id.ll_pref_data);
        String address = "http://127.0.0.1:" + server.port() + "/base/ws/TSD_service.1cws";
        assertEquals(address, summary(fragment, R.string.pref_key_server_address));
        // The stored password is not shown; its summary is asterisks.
        assertEquals("****", summary(fragment, R.string.pref_key_user_password));
        assertEquals("Не заполнено", summary(fragment, R.string.pref_key_server_password));
        assertTrue(summary(fragment, R.string.pref_key_task_types).contains("Приёмка сырья"));

        EditTextPreference login = (EditTextPreference) fragment.findPreference(ctx.getString(R.string.pref_key_user_login));
        // setText saves the value, and the summary follows it.
        login.setText("Operator2");
        assertEquals("Operator2", summary(fragment, R.string.pref_key_user_login));

        pref.onBackPressed();
        // Yes clears the tasks and starts the entry screen.
        answer(pref, "ReconnectAndClearDB", true);

        assertEquals(0, DownloadTest.count("Tasks"));
        Intent next = shadowOf(pref).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    }

    private String summary(PreferenceFragment fragment, int key) {
        // String.valueOf turns a null summary into the text "null" instead of throwing.
        return String.valueOf(fragment.findPreference(ctx.getString(key)).getSummary());
    }
}
