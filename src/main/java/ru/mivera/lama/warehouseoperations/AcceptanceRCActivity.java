/*
 * Runs the acceptance screen for one task of type AccRC: onCreate loads the task, titles the
 * toolbar with its number, sets up the tabbed pager and wires two bottom buttons that open
 * pallet-acceptance screens for the same task. The options menu opens AskingDialog confirmations
 * that are given this activity and a type naming the action. finishTask, cancelTask, deleteTask
 * and waitTask carry those actions out. Back is gated by bNotAskAtExit: until deleteTask or
 * waitTask sets it, Back shows the wait confirmation instead of leaving. The add-items entry finds
 * or creates a related task and opens ShipmentPKActivity for it, and finishTask refuses to finish
 * while such a related task exists.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_TaskDone;
import ru.mivera.lama.warehouseoperations.PagesAdapters.AccRCPagesAdapter;
import ru.mivera.lama.warehouseoperations.PagesAdapters.AccRCPalletListFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.AccRCTotalsFragment;

public class AcceptanceRCActivity extends AppCompatActivity {

    private AccRCPagesAdapter accPagesAdapter;
    private Context curCtx;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager vp_acc_rc_main;
    private TabLayout tl_acc_rc_mainTabs;
    private String taskId;
    private TaskObject task;

    /**
     * Stays false until deleteTask or waitTask sets it. While false, onBackPressed shows askExit
     * instead of closing the screen.
     */
    private boolean bNotAskAtExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptance_rc);
        curCtx = getApplicationContext();
        taskId = getIntent().getStringExtra(getString(R.string.extra_task_id));
        DBHandler db = DBHandler.getInstance(this);
        Cursor taskRow = db.getTasksInfo(taskId);
        // Positions the cursor on the task row before TaskObject.fromCursor reads it. The cursor
        // is closed right after because only the TaskObject is kept.
        taskRow.moveToFirst();
        task = TaskObject.fromCursor(taskRow);
        taskRow.close();

        // Customize ActionBar
        Toolbar tb_action_bar = findViewById(R.id.tb_acc_rc_action_bar);
        setSupportActionBar(tb_action_bar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.acc_rc_name), task.getNumber()));


        vp_acc_rc_main = findViewById(R.id.vp_acc_rc_main);
        // Create an adapter that knows which fragment should be shown on each page
        accPagesAdapter = new AccRCPagesAdapter(getSupportFragmentManager());
        // Set the adapter onto the view pager
        vp_acc_rc_main.setAdapter(accPagesAdapter);
        tl_acc_rc_mainTabs = findViewById(R.id.tl_acc_rc_mainTabs);
        tl_acc_rc_mainTabs.setupWithViewPager(vp_acc_rc_main);
        //Получение указателей на фрагмент единственный раз
        AccRCPalletListFragment palletFragment = null;
        // Looks up the pager's current fragment by a tag made of "android:switcher:", the pager
        // view id and the current position. The result is cast to the pallet list fragment only
        // when the pager is on page 0 and a fragment was found; otherwise palletFragment stays
        // null.
        Fragment curFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_acc_rc_main + ":" + vp_acc_rc_main.getCurrentItem());
        if (vp_acc_rc_main.getCurrentItem() == 0 && curFragment != null)
            palletFragment = (AccRCPalletListFragment) curFragment;

        //Подключение обработчика
        vp_acc_rc_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                // Fetches the fragment for the selected position from the adapter. The cast
                // requires each page fragment to implement ViewPagerFragmentManagement, which lets
                // the page refresh itself through onSwithOn when it comes into view.
                ComplexTypes.ViewPagerFragmentManagement manageFragment = (ComplexTypes.ViewPagerFragmentManagement) accPagesAdapter.instantiateItem(vp_acc_rc_main, i);
                if (manageFragment != null) {
                    manageFragment.onSwithOn();
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        //Кнопки внизу активити
        findViewById(R.id.btn_arc_group_pallet_acc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both bottom buttons pass only the task id, so the opened screens work on the
                // same task as this one.
                Intent intent = new Intent(AcceptanceRCActivity.this, AccRCGroupPalletActivity.class);
                intent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_arc_pallet_acc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AcceptanceRCActivity.this, AccRCPalletActivity.class);
                intent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
                startActivity(intent);
            }
        });

    }

    public String getTask_id() {
        return taskId;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_options_task, menu);
        // Makes the add-items entry visible on this screen; selecting it runs findOrCreateTask.
        menu.findItem(R.id.item_tm_add_items).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ComplexTypes.AskingDialog alertDialog = new ComplexTypes.AskingDialog();
        // Finish, cancel and delete each open a confirmation with their own dialog type and tag.
        // The wait entry goes through askExit, which is the same dialog Back shows.
        switch (item.getItemId()) {
            case R.id.item_tm_finish:
                alertDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.FinishTask, this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_done_task)));
                alertDialog.show(getSupportFragmentManager(), "task_acc_finish");
                break;
            case R.id.item_tm_wait:
                askExit();
                break;
            case R.id.item_tm_cancel:
                alertDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.CancelTask, this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_cancel_task)));
                alertDialog.show(getSupportFragmentManager(), "task_acc_cancel");
                break;
            case R.id.item_tm_delete:
                alertDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.DeleteTask, this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_delete_task_recovery)));
                alertDialog.show(getSupportFragmentManager(), "task_acc_delete");
                break;
            case R.id.item_tm_add_items: {
                // Opens ShipmentPKActivity on the related task id, not on this task's id, with
                // extra_by_acc_rc set to true.
                String relatedTaskId = findOrCreateTask();
                Intent intent = new Intent(AcceptanceRCActivity.this, ShipmentPKActivity.class);
                intent.putExtra(curCtx.getString(R.string.extra_task_id), relatedTaskId);
                intent.putExtra(curCtx.getString(R.string.extra_by_acc_rc), true);
                startActivity(intent);
                break;
            }
        }
        // Every branch, handled or not, ends by returning the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the id of the task linked to this one, creating it if needed. An empty string from
     * getRelatedTask means no link exists. In that case a new AccRC task is created with a random
     * UUID, today's date as plan date ("yyyy-MM-dd"), the current time as creation stamp
     * ("yyyy-MM-dd HH:mm:ss") and this task's id as the related argument. The UUID and both
     * timestamps are computed on every call but are used only when a task is created.
     */
    public String findOrCreateTask() {
        SimpleDateFormat myTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String newTaskId = UUID.randomUUID().toString();
        String createdAt = myTimeFormat.format(new Date());
        String planDate = myDateFormat.format(new Date());
        DBHandler db = DBHandler.getInstance(curCtx);
        String relatedTaskId = db.getRelatedTask(taskId);
        if (relatedTaskId.equals("")) {
            Cursor taskRow = DBHandler.getInstance(curCtx).createTask(newTaskId, ComplexTypes.taskType.AccRC, planDate, createdAt, taskId, null, null, null);
            taskRow.moveToFirst();
            // The returned id is read back from the row that createTask returns, not taken from
            // newTaskId.
            relatedTaskId = TaskObject.fromCursor(taskRow).getTaskId();
            taskRow.close();
        }
        return relatedTaskId;

    }

    /**
     * Refreshes the pages after their data changes. Every fragment held by the support
     * FragmentManager is checked by simple class name. The pallet list and totals fragments are
     * told to reload their adapters, while null entries and other fragment classes are skipped.
     */
    public void clearDesignFragments() {
        String accFragName;
        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            Fragment curFragment = getSupportFragmentManager().getFragments().get(i);
            if (curFragment != null) {
                accFragName = curFragment.getClass().getSimpleName();
                switch (accFragName) {
                    case "AccRCPalletListFragment":
                        ((AccRCPalletListFragment) curFragment).reloadAdapter();
                        break;
                    case "AccRCTotalsFragment":
                        ((AccRCTotalsFragment) curFragment).reloadAdapter();
                        break;
                }
            }
        }
    }


    /**
     * Checks run in order: the task-done cooldown for this task first, then a ban on finishing
     * while a related task exists. Either failure shows a toast and stops before any network call.
     * Only then is SM_TaskDone started. On success finish() closes the activity directly,
     * bypassing the Back confirmation. On failure the exception message is shown in a toast.
     */
    public void finishTask() {
        if (!CommonFunc.checkTaskDoneCooldown(curCtx, getTask_id())) {
            Toast.makeText(this, curCtx.getString(R.string.err_task_done_cooldown), Toast.LENGTH_LONG).show();
            return;
        }
        if (!DBHandler.getInstance(curCtx).getRelatedTask(taskId).equals("")) {
            Toast.makeText(curCtx, curCtx.getString(R.string.err_find_not_done_related_task), Toast.LENGTH_LONG).show();
            return;
        }
        SM_TaskDone fTaskDone = new SM_TaskDone(this);
        ComplexTypes.OnTaskDone onConnect = new ComplexTypes.OnTaskDone() {
            @Override
            public void onSuccess(String taskId) {
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(AcceptanceRCActivity.this, String.format("Ошибка:\n %s", e.getMessage()), Toast.LENGTH_LONG).show();
            }
        };
        fTaskDone.setOnConnectionTaskDone(onConnect);
        fTaskDone.taskDone(taskId, ComplexTypes.taskType.AccRC, false, true);
    }

    /**
     * Clears the stored AccRC results for this task, then reloads the pallet and totals pages so
     * they stop showing the cleared data. The activity stays open.
     */
    public void cancelTask() {
        DBHandler db = DBHandler.getInstance(this);
        db.clearResults(taskId, ComplexTypes.taskType.AccRC);
        clearDesignFragments();

    }

    public void deleteTask() {
        DBHandler db = DBHandler.getInstance(this);
        db.deleteTask(taskId);
        // The flag must be set before onBackPressed so the call reaches the superclass and closes
        // the screen instead of asking again.
        bNotAskAtExit = true;
        onBackPressed();
    }

    public void waitTask() {
        bNotAskAtExit = true;
        onBackPressed();
    }


    /**
     * Shows a WaitTask confirmation under the tag "task_acc_wait". Both the wait menu entry and
     * Back while bNotAskAtExit is false come here.
     */
    void askExit() {
        ComplexTypes.AskingDialog alertDialog = new ComplexTypes.AskingDialog();
        alertDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.WaitTask, this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_await_task)));
        alertDialog.show(getSupportFragmentManager(), "task_acc_wait");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    protected void onResume() {
        super.onResume();



    }

    @Override
    public void onBackPressed() {
        if (bNotAskAtExit) {
            super.onBackPressed();
        } else
            askExit();
    }
}
