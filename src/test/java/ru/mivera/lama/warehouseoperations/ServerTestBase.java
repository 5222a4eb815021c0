/*
 * Shared setup for the server-backed tests. Before each test it clears the app's static fields,
 * starts WarehouseServer from the XML data file and writes server and user settings into the
 * default preferences; after each test it stops the server. The helpers give tests one way to wait
 * for background SOAP results (waitFor), send scanner input (scan), answer Yes/No dialogs
 * (answer), and log in or load tasks (logIn, mainWithTasks).
 */
package ru.mivera.lama.warehouseoperations;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.Connection;
import soapserver.WarehouseServer;

/**
 * Starts the stand-in warehouse service on a free loopback port and points the app's settings at
 * it, as a user types them on the settings screen. The app's singletons outlive one Robolectric
 * application, so they are reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /**
     * A new server for each test; tests read its received requests to see what the app sent.
     */
    protected WarehouseServer server;
    protected Context ctx;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Cleared before any app code runs, so no helper or database from an earlier test's
        // application is reused.
        resetStatic(DBHandler.class, "instance");
        resetStatic(DBHandler.class, "db_ins");
        resetStatic(BarCodeHandler.class, "instance");
        resetStatic(Connection.class, "is_connected");
        // The active user is set empty, so every test starts with no user logged in.
        Connection.setActiveUser("");

        // Port 0 lets the server choose a free port, and the address preference below reaches it
        // through server.port().
        server = WarehouseServer.start(0, Paths.get("stubs/soap-server/warehouse-data.xml"));
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the values are in place before the test opens any
        // screen.
        prefs.edit()
                .putString(ctx.getString(R.string.pref_key_server_address),
                        "http://127.0.0.1:" + server.port() + "/base/ws/TSD_service.1cws")
                .putString(ctx.getString(R.string.pref_key_server_namespace), "http://ws.example/TSDservice_ws")
                .putString(ctx.getString(R.string.pref_key_server_login), "WebUser")
                .putString(ctx.getString(R.string.pref_key_server_password), "")
                .putString(ctx.getString(R.string.pref_key_user_login), "User")
                .putString(ctx.getString(R.string.pref_key_user_password), "1234")
                .putStringSet(ctx.getString(R.string.pref_key_task_types), new HashSet<>(Arrays.asList(
                        "ShipPK", "AccRC", "ShipRC", "AccRaw", "TransRawProd", "TransRawWH")))
                .putStringSet(ctx.getString(R.string.pref_key_dict_types), new HashSet<>(Arrays.asList(
                        "Warehouse", "Division", "Car", "Packing")))
                .commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // A primitive boolean field needs a boxed false, because setting null on a primitive field
        // throws; object fields get null.
        f.set(null, f.getType() == boolean.class ? (Object) false : null);
    }

    /** Runs the main looper until the condition holds; the SOAP calls finish on real threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls for up to 20 seconds, idling the main looper each round so callbacks posted from
        // worker threads run, with a 20 ms sleep between checks.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }

    /** Sends a scan as the terminal's scanner broadcasts it to BarCodeHandler. */
    protected static void scan(String code) {
        Intent i = new Intent("urovo.rcv.message");
        // The code is sent as bytes along with its length in chars, which equals the byte count
        // only for single-byte text such as digits.
        i.putExtra("barocode", code.getBytes());
        i.putExtra("length", code.length());
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the app's Yes/No question, an AskingDialog shown under this tag. */
    protected static void answer(FragmentActivity act, String tag, boolean yes) {
        // Idling first lets a pending fragment transaction commit so findFragmentByTag finds the
        // dialog; idling afterwards lets the button's handler run.
        ShadowLooper.idleMainLooper();
        DialogFragment ask = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) ask.getDialog())
                .getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Logs in and opens MainActivity, whose resume downloads the tasks, and waits until they are stored. */
    protected ActivityController<MainActivity> mainWithTasks() {
        logIn();
        // The count is taken before opening, so the wait ends on any growth, even when tasks were
        // already stored.
        long before = taskCount();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> taskCount() > before);
        return main;
    }

    private long taskCount() {
        return DatabaseUtils.queryNumEntries(DBHandler.getInstance(ctx).getReadableDatabase(), "Tasks");
    }

    /** Logs in as the stored user through the app's Connection and waits for the answer. */
    protected void logIn() {
        // A one-element array lets the callback mark completion; a failure fails the test from
        // inside the callback.
        final boolean[] done = {false};
        Connection connection = new Connection(ctx);
        connection.setOnConnectionEstabilish(new ComplexTypes.OnConnectionEstabilish() {
            @Override
            public void onSuccess(String user) {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
                fail(exception.getMessage());
            }
        });
        connection.establishConnection();
        waitFor(() -> done[0]);
    }
}
