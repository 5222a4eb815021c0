/*
 * Drives the shipment screens the way a user would. downloadTasks lets MainActivity fetch tasks,
 * and takeFirstTask builds the task list for a type, long-presses its first row, picks context
 * item 1 and builds whichever activity that started. The page helpers switch the screen's
 * ViewPager, wait for its RecyclerView to fill and read the text of each laid-out row. Row reads
 * idle the main looper first so that UI work already posted has run.
 */
package ru.mivera.lama.warehouseoperations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;

/** Steps shared by the two shipment tests: download, open, answer, read pages. */
final class ShipSteps {
    private ShipSteps() {
    }

    /** Logs in and lets MainActivity download the tasks on resume, then leaves it. */
    static void downloadTasks(ServerTestBase test) {
        test.mainWithTasks().pause().stop();
    }

    /** Takes the first task of a downloaded list by its context menu "take", as a user does. */
    static <T extends Activity> T takeFirstTask(ServerTestBase test, ComplexTypes.taskType type, Class<T> screen) {
        downloadTasks(test);
        ActivityController<TaskListActivity> list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent(test.ctx, TaskListActivity.class).putExtra("taskType", type)).setup();
        // Throws IndexOutOfBoundsException if the downloaded list for this type shows no row,
        // since only laid-out children are read.
        rowsOf(list.get().findViewById(R.id.rv_tl_task_list)).get(0).performLongClick();
        list.get().onContextItemSelected(new RoboMenuItem(1));
        list.pause().stop();
        // The start is read from the application's shadow and built afresh, so the returned screen
        // is already created and resumed.
        return open(screen, shadowOf(list.get().getApplication()).getNextStartedActivity());
    }

    /**
     * Robolectric's setup runs create, start, post-create, resume and visible, so the returned
     * activity's views can be queried at once.
     */
    static <T extends Activity> T open(Class<T> cls, Intent started) {
        return Robolectric.buildActivity(cls, started).setup().get();
    }


    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * absent from the current layout.
     */
    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Selects a page of the screen's pager and returns its list once loaded. */
    static RecyclerView page(Activity act, int position, int listId) {
        selectPage(act, position);
        RecyclerView rv = act.findViewById(listId);
        // An empty list never meets this condition, so page fits only lists that are expected to
        // have rows.
        ServerTestBase.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    static void selectPage(Activity act, int position) {
        find(act.getWindow().getDecorView(), ViewPager.class).setCurrentItem(position);
        // Idling runs the work the pager posts when it switches pages.
        ShadowLooper.idleMainLooper();
    }

    static List<View> rowsOf(RecyclerView rv) {
        // Only children the RecyclerView has laid out are counted, so rows outside the view are
        // missing; idling first lets pending layout run.
        ShadowLooper.idleMainLooper();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    static List<String> column(RecyclerView rv, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rowsOf(rv)) texts.add(((TextView) row.findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * Searches depth-first and returns the view itself if it matches, otherwise the first match
     * among its descendants in child order, or null when none match.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }
}
