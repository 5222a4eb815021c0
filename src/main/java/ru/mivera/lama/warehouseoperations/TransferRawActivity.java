/*
 * Screen for one raw-material transfer task. It reads the task id and type from the starting
 * intent, loads the task from the local database to title the toolbar, and shows the task's pages
 * in a ViewPager with tabs. Each time a page is selected, that fragment is told through onSwithOn.
 * The options menu and the back button open confirmation dialogs. The public cancelTask,
 * deleteTask, waitTask and finishTask methods perform each action. bNotAskAtExit lets deleteTask
 * and waitTask leave through onBackPressed without asking again.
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
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_CreateNewTask;
import ru.mivera.lama.warehouseoperations.PagesAdapters.TransRawAddFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.TransRawBatchesFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.TransRawPagesAdapter;
import ru.mivera.lama.warehouseoperations.PagesAdapters.TransRawTotalsFragment;

public class TransferRawActivity extends AppCompatActivity {
    private ViewPager vp_traw_main;
    private TransRawPagesAdapter transRawPagesAdapter;
    private Context curCtx;
    private String taskId;
    private ComplexTypes.taskType taskType;

    private TabLayout tl_traw_mainTabs;
    private boolean bNotAskAtExit=false; //не показывать диалог при выходе


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       setContentView(R.layout.activity_transfer_raw);

        // The application context is kept for reading strings and showing toasts that do not
        // depend on this activity's lifetime.
        curCtx = this.getApplicationContext();

        //достаем с помощью интента параметры, которые передали
        taskId=getIntent().getStringExtra(getString(R.string.extra_task_id));
        // The intent extra keys are string resources, so the sender must use the same resource
        // names.
        taskType=(ComplexTypes.taskType) getIntent().getSerializableExtra(curCtx.getString(R.string.extra_task_type));
        TaskObject curTask;

        DBHandler dbHandler = DBHandler.getInstance(this);
        // The cursor is moved onto its first row before fromCursor reads it. It is closed right
        // away because only the TaskObject is kept.
        Cursor taskInfoCursor = dbHandler.getTasksInfo(taskId);

        taskInfoCursor.moveToFirst(); //переводим курсор на первую запись в выборке
        curTask = TaskObject.fromCursor(taskInfoCursor);
        taskInfoCursor.close();


        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_traw_action_bar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so the action bar is expected to be
        // non-null. The title format receives the task number.
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.traw_name),  curTask.getNumber()));
        vp_traw_main=(ViewPager) findViewById(R.id.vp_traw_main);

        // Fragments are managed by the support fragment manager. clearDesignFragments later
        // searches that same manager for the page fragments.
        transRawPagesAdapter=new TransRawPagesAdapter(getSupportFragmentManager());
        vp_traw_main.setAdapter(transRawPagesAdapter);

        tl_traw_mainTabs=findViewById(R.id.tl_traw_mainTabs);
        tl_traw_mainTabs.setupWithViewPager(vp_traw_main);//отрисовываем то что уже сделали

        vp_traw_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                //вызываем событие onSwithOn
                ComplexTypes.ViewPagerFragmentManagement fragmentForInit = (ComplexTypes.ViewPagerFragmentManagement) transRawPagesAdapter.instantiateItem(vp_traw_main, i);
                if (fragmentForInit != null) {
                    fragmentForInit.onSwithOn();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }


    //получить task_id
    public String getTask_id(){
        return taskId;
    }

    public ComplexTypes.taskType getTaskType(){
        return taskType;
    }

    public void finishTask(){ //завершение задания
        // The task can be finished only when checkTaskDoneCooldown allows it for this task;
        // otherwise the user sees the cooldown message.
        if (CommonFunc.checkTaskDoneCooldown(curCtx,getTask_id())) {
            SM_CreateNewTask createNewTask = new SM_CreateNewTask(this);
            ComplexTypes.OnCreateNewTask onTaskCreate = new ComplexTypes.OnCreateNewTask() {
                @Override
                public void onSuccess(String result) {
                    TransferRawActivity.this.finish();
                }

                @Override
                public void onFailure(Exception exception) {
                    Toast.makeText(TransferRawActivity.this, String.format(curCtx.getString(R.string.error),exception.getMessage()), Toast.LENGTH_LONG).show();
                }
            };
            // The listener is attached before the request starts so the result reaches it. On
            // success the screen closes; on failure it stays open and shows the exception message.
            createNewTask.setOnConnectionCreateNewTask(onTaskCreate);
            createNewTask.createNewTask(getTask_id(), false);
        }else{
            Toast.makeText(this, curCtx.getString(R.string.err_task_done_cooldown), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_options_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // One dialog is created per click, but only the cancel and delete items use it. Finish and
        // wait open their own dialogs.
        ComplexTypes.AskingDialog curDialog = new ComplexTypes.AskingDialog();
        switch (item.getItemId())
        {
            case R.id.item_tm_cancel:
                curDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.CancelTask, this,
                        curCtx.getString(R.string.alert_dialog_confirmation),curCtx.getString(R.string.alert_dialog_cancel_task)));

                curDialog.show(getSupportFragmentManager(),"task_traw_cancel");
                break;
            case R.id.item_tm_finish:
                askFinishTask();
                break;
            case R.id.item_tm_wait:
                askExit();
                break;
            case R.id.item_tm_delete:
                curDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.DeleteTask, this,
                        curCtx.getString(R.string.alert_dialog_confirmation),curCtx.getString(R.string.alert_dialog_delete_task_not_recovery)));

                curDialog.show(getSupportFragmentManager(),"task_traw_delete");
                break;
            default:
                break;
        }

        // The item is still passed to the superclass after the switch, which keeps default
        // handling such as the home button.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The exit question is skipped only after deleteTask or waitTask has set the flag.
        if (bNotAskAtExit) {
            super.onBackPressed();
        }else {
            askExit();
        }
    }

    public void cancelTask(){
        //отменить задачу
        DBHandler dbHandler = DBHandler.getInstance(this);
        // The database is cleared first, then the first tab is shown, then each loaded fragment is
        // reset so it reflects the emptied tables.
        dbHandler.clearBatchesFull(getTask_id()); //очищаем таблицу

        //перейти на первую вкладку
        vp_traw_main.setCurrentItem(0);

        //очищаем фрагменты
        clearDesignFragments();

    }

    /**
     * Matching is by simple class name, so renaming one of these fragment classes silently drops
     * it from the reset. Fragments the manager has not created yet are not in the list; they start
     * fresh when first shown.
     */
    public void clearDesignFragments(){
        //после чистки фрагменты должны вернуться в свое исходное состояние
        FragmentManager manager = getSupportFragmentManager();

        Fragment curFragment;
        for (int i = 0; i < manager.getFragments().size(); i++) {
            curFragment = manager.getFragments().get(i);
            if (curFragment != null) {
                switch (curFragment.getClass().getSimpleName()) {

                    case "TransRawAddFragment":
                        ((TransRawAddFragment)curFragment).clearCurrentResults();
                        break;
                    case "TransRawTotalsFragment":
                        ((TransRawTotalsFragment)curFragment).reloadAdapter();
                        break;
                    case "TransRawBatchesFragment":
                        ((TransRawBatchesFragment)curFragment).reloadAdapter();
                        break;
                }
            }
        }
    }

    public void deleteTask(){
        //удаляем задание
        DBHandler dbHandler = DBHandler.getInstance(this);

        // The task is removed from the database before the flag is set and the screen leaves
        // through onBackPressed. With the flag set, the override calls the default back handling
        // instead of asking again.
        dbHandler.deleteTask(getTask_id());

        bNotAskAtExit=true; //чтобы не спрашивал при выходе

        this.onBackPressed();

    }

    public void waitTask(){
        //приостановить задачу

        bNotAskAtExit=true; //чтобы не спрашивал при выходе

        // Leaves without touching the database, so the task's data stays for later.
        this.onBackPressed();
    }


    /**
     * Shows a confirmation of type WaitTask, the same question the back button raises.
     */
    void askExit()
    {//закрыть без завершения
        ComplexTypes.AskingDialog dialogAsk = new ComplexTypes.AskingDialog();
        dialogAsk.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.WaitTask, this,
                curCtx.getString(R.string.alert_dialog_confirmation),curCtx.getString(R.string.alert_dialog_await_task)));

        dialogAsk.show(getSupportFragmentManager(),"task_traw_wait");
    }

    void askFinishTask()
    {
        DBHandler dbHandler = DBHandler.getInstance(this);
        // On a fresh cursor, moveToNext moves onto the first row, so false means the task has no
        // items yet. In that case only a toast is shown. The cursor is closed on both paths.
        Cursor taskItems = dbHandler.getTaskItemFromTaskByBatches(taskId);

            if (!taskItems.moveToNext()) {
                //если ничего не нашли в задаче - оповещаем пользователя
                Toast.makeText(curCtx, R.string.err_empty_task, Toast.LENGTH_LONG).show();

            }else{
                ComplexTypes.AskingDialog dialogAsk = new ComplexTypes.AskingDialog();
                dialogAsk.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.FinishTask, this,
                        curCtx.getString(R.string.alert_dialog_confirmation),curCtx.getString(R.string.alert_dialog_done_task)));

                dialogAsk.show(getSupportFragmentManager(),"task_traw_finish");

            }
            taskItems.close();

    }


}
