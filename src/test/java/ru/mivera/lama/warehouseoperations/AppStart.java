/*
 * Runs the app's start sequence once as a Robolectric test method and prints each stage for a
 * person to read. The warehouse server is started first and stopped in finally, whether the log-in
 * reaches MainActivity or stays on AuthActivity. The helpers poll the main looper until a
 * condition holds, count stored tasks, list the buttons shown and render the main screen.
 */
package ru.mivera.lama.warehouseoperations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import soapserver.WarehouseServer;

/**
 * The start (README, "Start"): starts the stand-in warehouse service on loopback (port from
 * -Dappstart.port, default a free one), stores the settings a user types on the settings screen,
 * starts the launcher AuthActivity, lets the log-in open MainActivity and prints what that screen
 * shows; the picture goes to target/app-start.png. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 is used when appstart.port is unset, and the port actually bound is then read
        // from server.port().
        WarehouseServer server = WarehouseServer.start(Integer.getInteger("appstart.port", 0),
                Paths.get("stubs/soap-server/warehouse-data.xml"));
        try {
            String address = "http://127.0.0.1:" + server.port() + "/base/ws/TSD_service.1cws";
            System.out.println("Stand-in warehouse service: " + address);
            Context ctx = RuntimeEnvironment.getApplication();
            // What the settings screen stores when first shown, then what the user types in.
            PreferenceManager.setDefaultValues(ctx, R.xml.main_preferences, false);
            // commit writes synchronously, so the address, login and password are stored before
            // AuthActivity is built.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putString(ctx.getString(R.string.pref_key_server_address), address)
                    .putString(ctx.getString(R.string.pref_key_user_login), "User")
                    .putString(ctx.getString(R.string.pref_key_user_password), "1234")
                    .commit();

            AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
            TextView status = auth.findViewById(R.id.tv_main_load_info);
            // Either outcome ends the wait: an intent that AuthActivity has started, or the
            // connect button becoming visible.
            waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null
                    || auth.findViewById(R.id.btn_main_connect).getVisibility() == View.VISIBLE);
            System.out.println("AuthActivity: " + status.getText());
            Intent next = shadowOf(auth).getNextStartedActivity();
            // With no started screen, the run ends on AuthActivity after printing its status; the
            // finally block still stops the server.
            if (next == null) return;

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // Waits for a GetTasks request and at least one stored task row before reporting.
            waitFor(() -> !server.received("GetTasks").isEmpty() && count(ctx) > 0);
            System.out.println("MainActivity: " + main.getSupportActionBar().getTitle()
                    + " (tasks downloaded: " + count(ctx) + ")");
            ViewGroup content = main.findViewById(android.R.id.content);
            printButtons(content);
            savePicture(main.getWindow().getDecorView(), Paths.get("target", "app-start.png"));
        } finally {
            server.stop();
        }
    }

    private static int count(Context ctx) {
        // Counts the rows of the tasks table directly, without going through any screen.
        return (int) android.database.DatabaseUtils.queryNumEntries(
                DBHandler.getInstance(ctx).getReadableDatabase(), DBHandler.DB_TASKS);
    }

    /**
     * A depth-first walk prints buttons in layout order and skips other leaf views.
     */
    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("  [ " + ((Button) view).getText() + " ]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printButtons(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void savePicture(View view, Path file) throws Exception {
        // NATIVE graphics mode makes the draw produce real pixels, and the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Files.createDirectories(file.getParent());
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.toAbsolutePath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper every 20 ms so posted work runs. On
        // timeout it returns without failing, and the next printed stage shows how far the start
        // got.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
