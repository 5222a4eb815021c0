/*
 * Launches the entry screen under Robolectric without the shared server setup and checks what it
 * shows: the toolbar title, some text in the status line and on the connect button, and a toolbar
 * menu where the settings item is visible and the clear-database item is hidden.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void launcherScreenOpensWithTitleStatusAndSettingsItem() {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class).setup();
        AuthActivity activity = controller.get();
        // Runs queued main-thread work so anything the activity posts during setup has taken
        // effect before the views are read.
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = activity.findViewById(R.id.tb_main_action_bar);
        assertEquals(activity.getString(R.string.auth_name), toolbar.getTitle().toString());
        TextView status = activity.findViewById(R.id.tv_main_load_info);
        // Only non-empty text is checked, so the test holds whatever status message the screen
        // shows at this point.
        assertTrue(status.getText().length() > 0);
        Button connect = activity.findViewById(R.id.btn_main_connect);
        assertTrue(connect.getText().length() > 0);

        Menu menu = toolbar.getMenu();
        assertNotNull(menu.findItem(R.id.item_mm_params));
        assertTrue(menu.findItem(R.id.item_mm_params).isVisible());
        // The clear-database item is in the same menu but must be hidden here; if it were not in
        // the menu, findItem would return null and this line would throw.
        assertTrue(!menu.findItem(R.id.item_mm_clear_db).isVisible());
    }
}
