/*
 * Opens the entry screen, AuthActivity, against the local SOAP server and checks what its
 * automatic login leads to. With valid stored credentials it starts MainActivity in a cleared
 * task, and when a user is already logged in it does so once without a second LogIn call. A wrong
 * password or empty credentials leave it showing a status text and the retry button instead. The
 * server's recorded requests show which login was sent and how often.
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LogInTest extends ServerTestBase {

    private AuthActivity openAuth() {
        // setup runs create, start and resume, so the login attempt begins here.
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    @Test
    public void storedUserOpensMainActivity() {
        ShadowActivity auth = shadowOf(openAuth());
        // The login answer arrives on another thread, so the test polls until a start is recorded;
        // peek leaves the intent for getNextStartedActivity.
        waitFor(() -> auth.peekNextStartedActivity() != null);
        Intent next = auth.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen starts a cleared task, so back from it cannot resume the entry screen.
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clear, next.getFlags() & clear);
        // The login from the settings is the one sent to the server.
        assertEquals("User", server.received("LogIn").get(0).get("Login"));
    }

    @Test
    public void loggedInUserOpensMainActivityOnceWithoutASecondLogIn() {
        logIn();
        ShadowActivity auth = shadowOf(openAuth());
        // The latest dialog is the screen's own, and once it closes the screen has finished
        // deciding.
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> !d.isShowing());
        // Only the logIn call above reached the server.
        assertEquals(1, server.received("LogIn").size());
        assertEquals(MainActivity.class.getName(), auth.getNextStartedActivity().getComponent().getClassName());
        // A second start would appear as another recorded intent; null means MainActivity was
        // started once.
        assertNull(auth.getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersReasonAndRetry() {
        prefs.edit().putString(ctx.getString(R.string.pref_key_user_password), "wrong").commit();
        AuthActivity auth = openAuth();
        Button retry = auth.findViewById(R.id.btn_main_connect);
        // The retry button becoming visible marks the end of a failed attempt.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        String status = ((TextView) auth.findViewById(R.id.tv_main_load_info)).getText().toString();
        // The server's reason text reaches the status line, and the status is used as the failure
        // message.
        assertTrue(status, status.contains("Неверный логин или пароль"));
        assertEquals(null, shadowOf(auth).peekNextStartedActivity());
    }

    @Test
    public void emptyCredentialsAskForAuthorization() {
        prefs.edit().putString(ctx.getString(R.string.pref_key_user_login), "")
                .putString(ctx.getString(R.string.pref_key_user_password), "").commit();
        AuthActivity auth = openAuth();
        Button retry = auth.findViewById(R.id.btn_main_connect);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // Empty login and password give the screen's own message from the app resources.
        assertEquals(ctx.getString(R.string.auth_connect_need_auth),
                ((TextView) auth.findViewById(R.id.tv_main_load_info)).getText().toString());
    }
}
