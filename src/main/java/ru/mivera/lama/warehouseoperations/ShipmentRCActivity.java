/*
 * Runs one shipment task screen, identified by the task id passed in the intent. On creation it
 * reads the task row to title the toolbar and builds a tabbed pager, telling each newly selected
 * page that it is now active. Menu choices and the back key open typed confirmation dialogs that
 * are given this activity, and the public finishTask, cancelTask, deleteTask and waitTask methods
 * carry out each outcome. The bNotAskAtExit flag decides whether a back press asks first or really
 * leaves, so deleteTask and waitTask set it before going back.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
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
import ru.mivera.lama.warehouseoperations.NetInteraction.SM_TaskDone;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipRCItemsFragment;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipRCPagesAdapter;
import ru.mivera.lama.warehouseoperations.PagesAdapters.ShipRCTotalsFragment;

public class ShipmentRCActivity extends AppCompatActivity {
	/**
	 * Read from the intent once in onCreate and then used for the database lookup, the cooldown
	 * check, the done request, clearing results and deleting the task.
	 */
	private String taskId;
	private Context curCtx;
	/**
	 * Starts as an empty string rather than null, so getItemId returns "" until some caller sets a
	 * value through setItemId.
	 */
	private String itemId = "";
	/**
	 * While false, every back press opens the wait confirmation instead of leaving; deleteTask and
	 * waitTask set it to true just before calling onBackPressed, so that second pass exits.
	 */
	private boolean bNotAskAtExit = false;
	private TaskObject task;
	private ViewPager vp_ship_rc_main;
	private TabLayout tl_ship_rc_mainTabs;
	/**
	 * Kept in a field because the page-change listener needs it to look up the fragment at the
	 * selected position.
	 */
	private ShipRCPagesAdapter shipRCPagesAdapter;
	
	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment_rc);
		// The application context is used for string lookups and the cooldown check, so these
		// calls do not hold on to the activity.
		curCtx = getApplicationContext();
		
		Intent intent = getIntent();
		taskId = intent.getStringExtra(getString(R.string.extra_task_id));
		
		Cursor curTask = DBHandler.getInstance(this).getTasksInfo(taskId);
		// fromCursor reads the cursor's current row, so the cursor must first be moved onto the
		// first row; it is closed right away because only the built TaskObject is kept.
		curTask.moveToFirst();
		task = TaskObject.fromCursor(curTask);
		curTask.close();
		
		//Заголовок
		Toolbar toolbar = (Toolbar) findViewById(R.id.tb_ship_rc_action_bar);
		setSupportActionBar(toolbar);
		// requireNonNull throws if no action bar is set; the setSupportActionBar call just above
		// installs the toolbar as one. The title is the resource pattern filled in with the task
		// number.
		Objects.requireNonNull(getSupportActionBar()).setTitle(String.format(getString(R.string.ship_rc_name), task.getNumber()));
		
		//Страницы
		vp_ship_rc_main = (ViewPager)findViewById(R.id.vp_ship_rc_main);
		shipRCPagesAdapter = new ShipRCPagesAdapter(getSupportFragmentManager());
		vp_ship_rc_main.setAdapter(shipRCPagesAdapter);
		tl_ship_rc_mainTabs = (TabLayout) findViewById(R.id.tl_ship_rc_mainTabs);
		// Builds the tabs from the adapter's pages and keeps the selected tab and the page in step
		// in both directions.
		tl_ship_rc_mainTabs.setupWithViewPager(vp_ship_rc_main);
		
		//При смене страницы уведомляем выбранный фрагмент
		vp_ship_rc_main.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			}
			
			@Override
			public void onPageSelected(int position) {
				// Gets the fragment for the newly selected position from the adapter; the cast
				// means every page must implement ViewPagerFragmentManagement, or a
				// ClassCastException is thrown here.
				ComplexTypes.ViewPagerFragmentManagement curFragment = (ComplexTypes.ViewPagerFragmentManagement) shipRCPagesAdapter.instantiateItem(vp_ship_rc_main, position);
				if (curFragment != null) curFragment.onSwithOn();
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			
			}
		});

	}
	
	public String getTask_id() {
		return taskId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public String getItemId() {
		return itemId;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Персональное аппаратное меню */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_options_task, menu);
		return true;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Обработка изменения состояния задания */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Made once per call even though the wait branch does not use it, since askExit builds its
		// own dialog.
		ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
		
		// The cancel, finish and delete cases differ only in dialog type, message and fragment
		// tag; the tag names each dialog instance inside the fragment manager.
		switch (item.getItemId()) {
			case R.id.item_tm_cancel:			//Отменить задание
				askingDialog.setInitData(new ComplexTypes.AskingDialogData(
						ComplexTypes.askDialogType.CancelTask, this,
						curCtx.getString(R.string.alert_dialog_confirmation),
						curCtx.getString(R.string.alert_dialog_cancel_task)));
				askingDialog.show(getSupportFragmentManager(), "task_acc_cancel");
				break;
			case R.id.item_tm_finish:			//Завершить задание
				askingDialog.setInitData(new ComplexTypes.AskingDialogData(
					ComplexTypes.askDialogType.FinishTask, this,
					curCtx.getString(R.string.alert_dialog_confirmation),
					curCtx.getString(R.string.alert_dialog_done_task)));
				askingDialog.show(getSupportFragmentManager(), "task_acc_finish");
				break;
			case R.id.item_tm_wait:   //Оставить задание
				askExit();
				break;
			case R.id.item_tm_delete:           //Удалить задание
				askingDialog.setInitData(new ComplexTypes.AskingDialogData(
					ComplexTypes.askDialogType.DeleteTask, this,
					curCtx.getString(R.string.alert_dialog_confirmation),
					curCtx.getString(R.string.alert_dialog_delete_task_recovery)));
				askingDialog.show(getSupportFragmentManager(), "task_acc_delete");
				break;
			default:
		}
		// The superclass is called for every item, including those handled above, and its result
		// is returned.
		return super.onOptionsItemSelected(item);
	}

	//------------------------------------------------------------------------------------------------------------------------------
	/* Не даем уйти не сохранившись */
	@Override
	public void onBackPressed() {
		// Passes through to the normal back behaviour only after delete or wait has set the flag;
		// otherwise the user must confirm leaving.
		if (bNotAskAtExit) super.onBackPressed();
		else askExit();
	}

	//------------------------------------------------------------------------------------------------------------------------------
	/* Запрос подтверждения выхода с отложенным выполнением задания */
	void askExit() {
		ComplexTypes.AskingDialog askingDialog = new ComplexTypes.AskingDialog();
		askingDialog.setInitData(new ComplexTypes.AskingDialogData(
				ComplexTypes.askDialogType.WaitTask, this,
				curCtx.getString(R.string.alert_dialog_confirmation),
				curCtx.getString(R.string.alert_dialog_await_task)));
		// Uses the same tag as the menu's wait item, because the back key and that item both end
		// up here.
		askingDialog.show(getSupportFragmentManager(), "task_acc_wait");
	}

	//------------------------------------------------------------------------------------------------------------------------------
	/* Завершение задания */
	public void finishTask() {

		//Игнорировать закрытие задания и его отправку, если таймер кулдауна еще выставлен
		if (!CommonFunc.checkTaskDoneCooldown(curCtx, getTask_id())) {
			Toast.makeText(this, curCtx.getString(R.string.err_task_done_cooldown), Toast.LENGTH_LONG).show();
			return;
		}
		
		SM_TaskDone taskDone = new SM_TaskDone(this);
		// The callback is set before taskDone is called so the result of the request has a place
		// to go.
		taskDone.setOnConnectionTaskDone(new ComplexTypes.OnTaskDone() {
			@Override
			public void onSuccess(String methodParam) {
				// The screen closes only after a successful send; on failure it stays open with
				// the error text, so the user can try again.
				finish();
			}
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(ShipmentRCActivity.this, String.format("Ошибка:\n   %s", e.getMessage()), Toast.LENGTH_LONG).show();
			}
		});
		taskDone.taskDone(taskId, ComplexTypes.taskType.ShipRC, false, true);
	}
	
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Очистка всех данных в итоговой табличной части, списка для сканирования, поля ввода */
	public void clearDesignFragments() {
		// Walks every fragment the manager holds, and a null entry in the list is skipped.
		for(int i = 0; i < getSupportFragmentManager().getFragments().size(); i++){
			Fragment testFragment = getSupportFragmentManager().getFragments().get(i);
			if (testFragment != null) {
				//noinspection ConstantConditions
				switch (testFragment.getClass().getSimpleName()) {
					case "ShipRCItemsFragment":
						((ShipRCItemsFragment)testFragment).cancelTask();
						break;
					case "ShipRCTotalsFragment":
						((ShipRCTotalsFragment)testFragment).reloadAdapter();
						break;
				}
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------------------------
	/* Отмена задания */
	public void cancelTask() {
		// Stored results are cleared in the database before the fragments are refreshed, so the
		// reloaded totals and item lists show the emptied state.
		DBHandler.getInstance(this).clearResults(taskId, ComplexTypes.taskType.ShipRC);
		clearDesignFragments();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Удаление задания */
	public void deleteTask() {
		// The row is deleted first; the flag is then set so the following onBackPressed leaves
		// without asking again.
		DBHandler.getInstance(this).deleteTask(taskId);
		bNotAskAtExit = true;
		onBackPressed();
	}

	//------------------------------------------------------------------------------------------------------------------------------
	/* Продолжить позже */
	public void waitTask() {
		// Nothing is changed in the database; the task just stays as it is, and the flag lets the
		// screen close without a second prompt.
		bNotAskAtExit = true;
		onBackPressed();
	}
	
}
