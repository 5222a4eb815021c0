/*
 * Runs the screen for one shipment-PK task, named by the task id passed in the intent. onCreate
 * loads the task from DBHandler, sets the title and links a tabbed ViewPager of page fragments.
 * Each time a page is selected, that page is told it is now visible. The menu and the back key
 * open AskingDialog confirmations, and the public methods waitTask, cancelTask, finishTask and
 * deleteTask carry out the chosen action. The bNotAskAtExit flag lets the next back press leave
 * without asking again after a wait or a delete.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_CreateNewTask;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipPKAddFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipPKHistoryFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipPKPagesAdapter;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipPKTotalsFragment;

public class ShipmentPKActivity extends AppCompatActivity {
    private Context curCtx;

    private String taskId;
    /**
     * When true, the title reads "Добавление" instead of the task number.
     */
    private boolean byAccRC;
    private TaskObject task;
    /**
     * Stays false until waitTask or deleteTask sets it. While false, every back press opens the
     * wait dialog instead of closing.
     */
    private boolean bNotAskAtExit = false;

    private ShipPKPagesAdapter shipPKPagesAdapter;
    private ViewPager vp_ship_pk_main;
    private TabLayout tl_ship_pk_mainTabs;

    //region Переопределение событий Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment_pk);

        curCtx = getApplicationContext();

        //Получаем исходные данные из интента
        taskId = getIntent().getStringExtra(getString(R.string.extra_task_id));
        byAccRC = getIntent().getBooleanExtra(getString(R.string.extra_by_acc_rc), false);

        Cursor cTaskInfo = DBHandler.getInstance(this).getTasksInfo(taskId);
        // Only the first row is used, and the cursor is closed as soon as TaskObject.fromCursor
        // has read it.
        cTaskInfo.moveToFirst();
        task = TaskObject.fromCursor(cTaskInfo);
        cTaskInfo.close();

        Toolbar tb_ship_pk_action_bar = findViewById(R.id.tb_ship_pk_action_bar);
        setSupportActionBar(tb_ship_pk_action_bar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(byAccRC ? "Добавление" : String.format(getString(R.string.ship_pk_name), task.getNumber()));

        vp_ship_pk_main = findViewById(R.id.vp_ship_pk_main);
        shipPKPagesAdapter = new ShipPKPagesAdapter(getSupportFragmentManager());

        vp_ship_pk_main.setAdapter(shipPKPagesAdapter);

        tl_ship_pk_mainTabs = findViewById(R.id.tl_ship_pk_mainTabs);
        // Tabs are created from the adapter's pages, so the tabs and the pager stay in step.
        tl_ship_pk_mainTabs.setupWithViewPager(vp_ship_pk_main);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_ship_pk_main + ":" + vp_ship_pk_main.getCurrentItem());
        if (vp_ship_pk_main.getCurrentItem() == 0 && fragment != null) {
            ShipPKAddFragment add_fragment = (ShipPKAddFragment) fragment;
        }

        vp_ship_pk_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // instantiateItem returns the already created fragment for that position. The cast
                // requires every page fragment to implement ViewPagerFragmentManagement; a page
                // that does not would throw ClassCastException here.
                ComplexTypes.ViewPagerFragmentManagement management = (ComplexTypes.ViewPagerFragmentManagement) shipPKPagesAdapter.instantiateItem(vp_ship_pk_main, position);
                if (management != null) {
                    management.onSwithOn();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

    }
    //endregion

    //region Переопределение событий Activity
    //Возвращаем ID активного задания на отгрузку ПК
    public String getTask_id() {
        return taskId;
    }

    //region Переопределение событий обработки меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared dialog object is used only by the cancel and delete branches. The wait and
        // finish branches build their own dialogs.
        ComplexTypes.AskingDialog dialogAsk = new ComplexTypes.AskingDialog();
        switch (item.getItemId()) {
            case R.id.item_tm_wait:
                askExit();
                break;

            case R.id.item_tm_cancel:
                dialogAsk.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.CancelTask, ShipmentPKActivity.this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_cancel_task)));
                dialogAsk.show(getSupportFragmentManager(), "task_spk_cancel");
                break;

            case R.id.item_tm_finish:
                askFinishTask();
                break;

            case R.id.item_tm_delete:
                dialogAsk.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.DeleteTask, ShipmentPKActivity.this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_delete_task_not_recovery)));
                dialogAsk.show(getSupportFragmentManager(), "task_spk_delete");
                break;

            default:
                break;
        }
        // Returns the superclass result even after handling, so every item still goes through the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (bNotAskAtExit) {
            super.onBackPressed();
        } else {
            askExit();
        }
    }
    //endregion

    //region Обработчики события onBackPressed
    void askExit() {
        ComplexTypes.AskingDialog dialogAsk = new ComplexTypes.AskingDialog();
        // The dialog gets this activity and the WaitTask type, plus the texts shown to the user.
        dialogAsk.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.WaitTask, ShipmentPKActivity.this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_await_task)));
        dialogAsk.show(getSupportFragmentManager(), "task_spk_wait");
    }

    public void waitTask() {
        // The flag must be set before calling onBackPressed. Otherwise that call would just open
        // the wait dialog again.
        bNotAskAtExit = true;
        onBackPressed();
    }
    //endregion

    //region Отмена задания
    public void cancelTask() {
        // Clears the stored results of this task for the ShipPK type, moves the pager back to the
        // first page, then refreshes the open fragments so they stop showing the cleared data.
        DBHandler.getInstance(this).clearResults(getTask_id(), ComplexTypes.taskType.ShipPK);
        vp_ship_pk_main.setCurrentItem(0);
        clearDesignFragments();
    }

    public void clearDesignFragments() {
        // Scans every fragment held by the support manager, which can include dialogs. Only the
        // three page classes are matched, by simple class name; any other fragment and null slots
        // are skipped.
        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            Fragment currentFragment = getSupportFragmentManager().getFragments().get(i);
            if (currentFragment == null) {
                continue;
            }
            switch (currentFragment.getClass().getSimpleName()) {
                case "ShipPKAddFragment":
                    ((ShipPKAddFragment) currentFragment).clearDesignFragments();
                    break;
                case "ShipPKHistoryFragment":
                    ((ShipPKHistoryFragment) currentFragment).reloadAdapter();
                    break;
                case "ShipPKTotalsFragment":
                    ((ShipPKTotalsFragment) currentFragment).reloadAdapter();
                    break;
            }
        }
    }
    //endregion

    //region Завершение задания
    void askFinishTask() {
        // On a fresh cursor, moveToNext moves to the first row, so false means the task has no
        // items. In that case the user sees a toast and no dialog opens.
        Cursor taskData = DBHandler.getInstance(this).getTaskItemFromTaskByBatches(taskId);
        if (!taskData.moveToNext()) {
            taskData.close();
            Toast.makeText(curCtx, R.string.err_empty_task, Toast.LENGTH_LONG).show();
            return;
        }
        taskData.close();
        ComplexTypes.AskingDialog dialogAsk = new ComplexTypes.AskingDialog();
        dialogAsk.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.FinishTask, ShipmentPKActivity.this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_done_task)));
        dialogAsk.show(getSupportFragmentManager(), "task_spk_finish");
    }

    public void finishTask() {
        // If the done-cooldown check fails for this task, only a toast is shown and nothing is
        // sent.
        if (!CommonFunc.checkTaskDoneCooldown(curCtx, getTask_id())) {
            Toast.makeText(this, curCtx.getString(R.string.err_task_done_cooldown), Toast.LENGTH_LONG).show();
            return;
        }
        // Success closes the activity directly, with no exit dialog. Failure shows the exception
        // message and keeps the screen open, so the user can retry.
        SM_CreateNewTask createNewTask = new SM_CreateNewTask(this);
        createNewTask.setOnConnectionCreateNewTask(new ComplexTypes.OnCreateNewTask() {
            @Override
            public void onSuccess(String uuid) {
                finish();
            }

            @Override
            public void onFailure(Exception ex) {
                Toast.makeText(ShipmentPKActivity.this, String.format(curCtx.getString(R.string.error), ex.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
        // The second argument is true only when the task's related task is a non-empty string. For
        // example, a related task of "" gives false. getRelatedTask must not return null, or this
        // line throws.
        createNewTask.createNewTask(getTask_id(), !this.task.getRelatedTask().equals(""));
    }

    public void deleteTask() {
        DBHandler.getInstance(this).deleteTask(getTask_id());
        // Set after deleting so the following onBackPressed closes the screen instead of asking to
        // wait on a task that no longer exists.
        bNotAskAtExit = true;
        onBackPressed();
    }
    //endregion
    //endregion
}
