/*
 * Binds the rows of a task cursor to list items. Each row becomes a TaskObject, and its type picks
 * how the number and date line and the description are worded. A database lookup then decides
 * whether the row is painted in the in-work colour or white. A long press stores the pressed row's
 * TaskObject in the adapter before the item's context menu opens. That menu has one entry with id
 * 1, and code handling it can read the chosen task through getTask. Recycled holders drop their
 * long-press listener so they stop referring to the last bound task.
 */
package ru.mivera.lama.warehouseoperations.DataAdapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.warehouseoperations.CommonClasses.CommonFunc;
import ru.mivera.lama.warehouseoperations.CommonClasses.ComplexTypes;
import ru.mivera.lama.warehouseoperations.Database.DBHandler;
import ru.mivera.lama.warehouseoperations.R;

public class TasksAdapter extends CursorRecyclerViewAdapter<TasksAdapter.ViewHolder> {
    private Context curCtx;
    /**
     * Task of the most recently long-pressed row. It is null until the first long press, and each
     * later long press replaces it.
     */
    private TaskObject task;

    public static TasksAdapter getTasksAdapter(Context ctx, Cursor cursor) {
        return new TasksAdapter(ctx, cursor);
    }

    public TasksAdapter(Context ctx, Cursor cursor) {
        super(ctx, cursor);
        this.curCtx = ctx;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item_layout, parent, false);
        return new ViewHolder(v);
    }

    public TaskObject getTask() {
        return task;
    }

    public void setTask(TaskObject task) {
        this.task = task;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor) {
        Resources res = curCtx.getResources();
        // Built from the cursor's current row for this bind. It is declared final so the
        // long-press listener below can capture it.
        final TaskObject taskLocal = TaskObject.fromCursor(cursor);
        ComplexTypes.taskType taskType = CommonFunc.string1C2type(taskLocal.getType());

        switch (taskType) {
            case ShipRC:
                // For example, inventLocation "A1", pickup number "42" and date string "D" show as
                // "[A1] 42, D". The description line puts the consignee under the description.
                holder.tv_til_number_data.setText(
                        String.format("[%s] %s, %s",
                                taskLocal.getInventLocation(),
                                taskLocal.getPickupNumber(),
                                taskLocal.getDocDate()));
                holder.tv_til_desc.setText(String.format("%s\n%s", taskLocal.getDescription(), taskLocal.getConsignee()));
                break;
            case AccRaw:
                holder.tv_til_number_data.setText(
                        String.format("%s, %s",
                                taskLocal.getPickupNumber(),
                                taskLocal.getDocDate()));
                holder.tv_til_desc.setText(String.format("%s", taskLocal.getConsignor()));
                break;
            case TransRawProd:
                holder.tv_til_number_data.setText(
                        String.format("%s, %s",
                                taskLocal.getPickupNumber(),
                                taskLocal.getDocDate()));
                // Shows the description, then the from and to names on their own labelled lines.
                holder.tv_til_desc.setText(String.format("%s\nОткуда: %s\nКуда:     %s",
                        taskLocal.getDescription(),
                        taskLocal.getFromName(),
                        taskLocal.getToName()));
                break;
            case TransRawWH:
                holder.tv_til_number_data.setText(
                        String.format("%s, %s",
                                taskLocal.getPickupNumber(),
                                taskLocal.getDocDate()));
                // Same layout as TransRawProd, with the transport number name added as a fourth
                // line.
                holder.tv_til_desc.setText(String.format("%s\nОткуда: %s\nКуда:     %s\nАвтомобиль: %s",
                        taskLocal.getDescription(),
                        taskLocal.getFromName(),
                        taskLocal.getToName(),
                        taskLocal.getTransportNumberName()));
                break;
            default:
                holder.tv_til_number_data.setText(
                        String.format("%s, %s",
                                taskLocal.getPickupNumber(),
                                taskLocal.getDocDate()));
                holder.tv_til_desc.setText(String.format("%s", taskLocal.getDescription()));
                break;
        }

        // Raw acceptance and transfer tasks count as started once they have any batches. All other
        // types count as started once they have any task results. Each bind runs one of these
        // queries for its row and closes it once counted.
        boolean isStarted;
        switch (taskType) {
            case AccRaw:
            case TransRawWH:
            case TransRawProd:
                Cursor batches = DBHandler.getInstance(curCtx).getBatchesByItemId(taskLocal.getTaskId(), "",true);
                isStarted = batches.getCount() > 0;
                batches.close();
                break;
            default:
                Cursor results = DBHandler.getInstance(curCtx).getTaskResultsData(taskLocal.getTaskId());
                isStarted = results.getCount() > 0;
                results.close();
        }

        if (isStarted){
            // A colour is set in both branches because holders are reused. Setting it in only one
            // branch would leave a recycled row showing the previous row's colour.
            holder.ll_til_main.setBackgroundColor(res.getColor(R.color.colorInWork));
        }else{
            holder.ll_til_main.setBackgroundColor(res.getColor(R.color.colorWhite));
        }
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed, so the view goes on to show
                // its context menu. The task is stored first, so whoever handles the menu sees
                // this row.
                setTask(taskLocal);
                return false;
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Clears the listener so a recycled holder no longer refers to the task it was last bound
        // to.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    public void setFilter() {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
        public TextView tv_til_number_data;
        public TextView tv_til_desc;
        public LinearLayout ll_til_main;
        public ViewHolder(View view) {
            super(view);
            tv_til_number_data = view.findViewById(R.id.tv_til_number_data);
            tv_til_desc = view.findViewById(R.id.tv_til_desc);
            ll_til_main =  view.findViewById(R.id.ll_til_main);
            // Registers the holder itself as the context-menu creator for the whole row.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo)
        {
            // Item id 1 is the number the chosen menu entry carries back, so any code matching on
            // it depends on this value.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.task_menu_take);
        }
    }
}
