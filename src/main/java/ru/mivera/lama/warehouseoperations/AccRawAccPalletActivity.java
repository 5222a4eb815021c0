/*
 * Shows a tabbed screen for one task. onCreate reads the task id and a row id from the launching
 * Intent and loads the task from DBHandler, using its number in the toolbar title. It then puts
 * the pages adapter into the ViewPager and links the TabLayout to it. Page fragments can read the
 * ids back through getTask_id and getItemRowId. Each time a page is selected, its fragment is told
 * through onSwithOn, and askExit shows a Cancel-type confirmation dialog.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.PagesAdapters.AccRawAccPalletPagesAdapter;

public class AccRawAccPalletActivity extends AppCompatActivity {
    private AccRawAccPalletPagesAdapter accRawAccPalletPagesAdapter;
    private Context curCtx;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager vp_araw_main;
    private TabLayout tl_araw_mainTabs;
    private String taskId;
    private int itemRowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_raw_acc_pallet);

        curCtx = getApplicationContext();
        taskId = getIntent().getStringExtra(getString(R.string.extra_task_id));
        // The row id falls back to 0 when the Intent carries no such extra.
        itemRowId = getIntent().getIntExtra(getString(R.string.extra_row_id),0);
        DBHandler db = DBHandler.getInstance(this);
        Cursor taskRow = db.getTasksInfo(taskId);
        // The cursor must be moved onto the task row before fromCursor reads it. It is closed at
        // once because only the resulting TaskObject is kept.
        taskRow.moveToFirst();
        TaskObject curTask = TaskObject.fromCursor(taskRow);
        taskRow.close();

        // Customize ActionBar
        Toolbar tb_action_bar = findViewById(R.id.tb_araw_action_bar);
        setSupportActionBar(tb_action_bar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.acc_raw_name), curTask.getNumber()));


        vp_araw_main = findViewById(R.id.vp_araw_main);
        // Create an adapter that knows which fragment should be shown on each page
        accRawAccPalletPagesAdapter = new AccRawAccPalletPagesAdapter(getSupportFragmentManager());
        // Set the adapter onto the view pager
        vp_araw_main.setAdapter(accRawAccPalletPagesAdapter);
        tl_araw_mainTabs = findViewById(R.id.tl_araw_mainTabs);
        // Tab titles and count come from the adapter now attached to the pager, so the pager must
        // get its adapter before this call.
        tl_araw_mainTabs.setupWithViewPager(vp_araw_main);
        //Подключение обработчика
        vp_araw_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                // Asks the adapter for the fragment at the newly selected position. The cast
                // requires every page fragment to implement ViewPagerFragmentManagement, and
                // onSwithOn lets that page refresh itself when it comes into view.
                ComplexTypes.ViewPagerFragmentManagement manageFragment = (ComplexTypes.ViewPagerFragmentManagement) accRawAccPalletPagesAdapter.instantiateItem(vp_araw_main, i);
                if (manageFragment != null) {
                    manageFragment.onSwithOn();
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    public String getTask_id() {
        return taskId;
    }
    public int getItemRowId() {return itemRowId;}

    /**
     * Builds a confirmation of type Cancel with this activity as its owner and shows it under the
     * tag "Cancel".
     */
    public void askExit()
    {
        ComplexTypes.AskingDialog alertDialog = new ComplexTypes.AskingDialog();
        alertDialog.setInitData(new ComplexTypes.AskingDialogData(ComplexTypes.askDialogType.Cancel, this, curCtx.getString(R.string.alert_dialog_confirmation), curCtx.getString(R.string.alert_dialog_acc_raw_not_acc_pallets)));
        alertDialog.show(getSupportFragmentManager(), "Cancel");
    }


}
