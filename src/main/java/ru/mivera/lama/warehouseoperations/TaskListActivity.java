/*
 * Shows the not-done tasks of one type, chosen by the serializable "taskType" extra. The list is
 * rebuilt from the database on every resume and again on each change of the search text. A create
 * item, shown only for the two raw-transfer types and ShipPK, either opens a parameter screen or
 * creates a ShipPK row on the spot and opens it. A scanned barcode is matched against tasks: no
 * match does nothing, one match opens that task's screen by its type string, and several matches
 * go to TaskSelectionActivity. The scanner handler is resumed and paused along with the activity.
 */
package ru.mivera.lama.warehouseoperations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import ru.mivera.lama.warehouseoperations.CommonClasses.BarCodeHandler;
import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.DataAdapters.TaskObject;
import ru.mivera.lama.warehouseoperations.DataAdapters.TasksAdapter;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;

public class TaskListActivity extends AppCompatActivity {
	private Context curCtx;
	private RecyclerView rv_tl_task_list;
	/**
	 * Loaded in onCreate from the default preferences of this activity.
	 */
	SharedPreferences sharedPreferences;
	private TasksAdapter tasksAdapter;
	/**
	 * Null until onCreate reads the extra; it then drives the title, the database filter and which
	 * menu items are shown.
	 */
	ComplexTypes.taskType taskType = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

		Intent intent = getIntent();
		// This extra is read with the literal key "taskType", while the other extras in this file
		// use keys taken from string resources.
		taskType = (ComplexTypes.taskType) intent.getSerializableExtra("taskType");

        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_tl_action_bar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(CommonFunc.getTaskTypeRusName(taskType));

		curCtx = getApplicationContext();
		
		rv_tl_task_list = (RecyclerView)findViewById(R.id.rv_tl_task_list);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		// Fixed size lets RecyclerView skip re-measuring itself when only the adapter contents
		// change.
		rv_tl_task_list.setHasFixedSize(true);
		rv_tl_task_list.setLayoutManager(layoutManager);
		rv_tl_task_list.setNestedScrollingEnabled(false);
		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, ((LinearLayoutManager)layoutManager).getOrientation());
		rv_tl_task_list.addItemDecoration(itemDecoration);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(TaskListActivity.this);
    }
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Персональное аппаратное меню */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tasklist_option_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		// The search listener is attached every time the options menu is built, since the
		// SearchView comes from that menu.
		search(searchView);
		
		//Видимость нужных пунктов меню
		if (taskType == ComplexTypes.taskType.TransRawProd || taskType == ComplexTypes.taskType.TransRawWH || taskType == ComplexTypes.taskType.ShipPK) {
			menu.findItem(R.id.item_mm_create_task).setVisible(true);
		}
		
		return true;
	}

	//------------------------------------------------------------------------------------------------------------------------------
	/* Автоматизация строки поиска */
	private void search(SearchView searchView) {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submission to the SearchView's default handling;
				// filtering already happens on each text change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// The text is lowercased before the query, and each keystroke replaces the adapter
				// with one built from a new cursor; clearing the text gives "", the same filter
				// reloadTaskList uses.
				Cursor tasks = DBHandler.getInstance(curCtx).getNotDoneTasks(taskType, newText.toLowerCase());
				tasksAdapter = TasksAdapter.getTasksAdapter(curCtx, tasks);
				rv_tl_task_list.setAdapter(tasksAdapter);
				return true;
			}
		});
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Обработка выбора позиции из меню */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//noinspection SimplifiableIfStatement
		if (item.getItemId() == R.id.item_mm_create_task) {
			// This item is visible only for the three types handled here, so these cases cover
			// every way to reach this switch.
			switch (taskType) {
				case TransRawProd:
				case TransRawWH:
					Intent intent = new Intent(TaskListActivity.this, CreateTaskParamActivity.class);
					intent.putExtra(curCtx.getString(R.string.extra_task_type), taskType);
					startActivity(intent);
					break;
				case ShipPK:
					// For ShipPK the row is created first, so the opened screen can find the task
					// by the id passed to it.
					String taskId = createTask();	//Тут создается задание и возвращается его task_id
					Intent newIntent = new Intent(TaskListActivity.this, ShipmentPKActivity.class);
					newIntent.putExtra(curCtx.getString(R.string.extra_task_id), taskId);
					newIntent.putExtra(curCtx.getString(R.string.extra_by_acc_rc), false);
					startActivity(newIntent);
					break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Создание задания и возврат его task_id */
	public String createTask() {
		// Both formatters use the device's default time zone; createdAt keeps seconds while
		// planDate is the bare day.
		SimpleDateFormat complexDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// A random UUID is generated as the id, and the returned value is read back from the row
		// that createTask returns.
		String taskId = UUID.randomUUID().toString();
		String createdAt = complexDateFormat.format(new Date());
		String planDate = simpleDateFormat.format(new Date());
		Cursor newTask = DBHandler.getInstance(curCtx).createTask(taskId, taskType, planDate, createdAt, null, null, null, null);	//сохранение на устройстве
		// fromCursor reads the current row, so the cursor is moved onto the first row before
		// reading and closed right after.
		newTask.moveToFirst();
		TaskObject task = TaskObject.fromCursor(newTask);
		newTask.close();
		return task.getTaskId();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Построение списка заданий из выборки Cursor */
	public void reloadTaskList() {
		// An empty filter string lists every not-done task of this type.
		Cursor tasks = DBHandler.getInstance(curCtx).getNotDoneTasks(taskType, "");
		tasksAdapter = TasksAdapter.getTasksAdapter(TaskListActivity.this, tasks);
		rv_tl_task_list.setAdapter(tasksAdapter);
	}

	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------------------------------------------
	/* Обработка полученного сообщения */
	public void processBarcode(String barcode) {
		ArrayList<TaskObject> tasksList = new ArrayList<>();	//Коллекция для найденных заданий, переменная на объект задачи, курсор для опроса БД
		TaskObject task = null;
		Cursor tasks = DBHandler.getInstance(curCtx).getTasksByTaskBarcode(barcode);
		
		// A fresh cursor starts before the first row, so moveToNext visits every row, and after
		// the loop task holds the last one read.
		while (tasks.moveToNext()) {
			task = TaskObject.fromCursor(tasks);
			tasksList.add(task);
		}
		tasks.close();
		
		// With no matching task the scan is ignored and nothing is shown.
		if (tasksList.size() == 0) {
			return;
		}
		
		// For several matches only the barcode is passed on; TaskSelectionActivity runs the same
		// query again itself.
		if (tasksList.size() > 1) {
			Intent intent = new Intent(curCtx, TaskSelectionActivity.class);
			intent.putExtra(curCtx.getString(R.string.extra_task_barcode), barcode);
			// The activity is started from the application context, which is not an Activity, so
			// the new-task flag is required.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			curCtx.startActivity(intent);
		} else {
			//Определяемся в типом задания
			String task_id = task.getTaskId();
			String type = task.getType();
			startActivityByTaskType(task_id, type);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Запуск соответствующей задаче формы */
	public void startActivityByTaskType(String task_id, String type) {
		// type is the type string stored in the task row; a value not listed below ends in the
		// error toast.
		switch (type) {
			case "ShipRC":
				Intent intent = new Intent(curCtx, ShipmentRCActivity.class);
				intent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				curCtx.startActivity(intent);
			    break;
			case "AccRC":
				Intent accRcIntent = new Intent(curCtx, AcceptanceRCActivity.class);
				accRcIntent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
				accRcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				curCtx.startActivity(accRcIntent);
				break;
			case "TransRawProd":	//TransferRawActivity для двух типов заданий
			case "TransRawWH":
				intent = new Intent(curCtx, TransferRawActivity.class);
				intent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
				// TransferRawActivity serves both raw-transfer types, so the type string is
				// converted with string1C2type and passed along.
				intent.putExtra(curCtx.getString(R.string.extra_task_type), CommonFunc.string1C2type(type));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				curCtx.startActivity(intent);
				break;
			case "AccRaw":      //Приемка сырья
				Intent accRawIntent = new Intent(curCtx, AcceptanceRawActivity.class);
				accRawIntent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
				accRawIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				curCtx.startActivity(accRawIntent);
				break;
			case "ShipPK":
				Intent shipPkIntent = new Intent(curCtx, ShipmentPKActivity.class);
				shipPkIntent.putExtra(curCtx.getString(R.string.extra_task_id), task_id);
				// ShipPK screens opened from this list are always marked as not coming from an
				// AccRC task.
				shipPkIntent.putExtra(curCtx.getString(R.string.extra_by_acc_rc), false);
				shipPkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				curCtx.startActivity(shipPkIntent);
				break;
			default:
				Toast.makeText(curCtx, R.string.err_task_not_allowed, Toast.LENGTH_LONG).show();
				break;
		}
	}

	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		// The scanner handler is resumed with this activity before the list is rebuilt, and
		// onPause pauses it again.
		BarCodeHandler.getInstance(this, curCtx).resume(this);
		reloadTaskList();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		super.onPause();
		BarCodeHandler.getInstance(this, curCtx).pause();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------
	/* Обработка клика на строке задания в контекстном меню */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Asks the adapter for its current task; tasksAdapter is set in onResume, so it exists
		// once the list is on screen.
		TaskObject task = tasksAdapter.getTask();

		switch (item.getItemId()) {
			// Context item id 1 opens the task in its own screen, using the same type dispatch as
			// a scan.
			case 1:     //Запуск задания в новом окне
				startActivityByTaskType(task.getTaskId(), task.getType());
				break;
		}
		return super.onContextItemSelected(item);
	}
}
