/*
 * Feeds a list view with task rows, showing only a leading window of the backing list that grows
 * by a page on each loadMore call. visibleCount is the single paging state; getCount reports it
 * and removeTask clamps it. Tasks appended with addTasks stay hidden until loadMore widens the
 * window, and isFullyShown tells the caller whether the window covers the whole list.
 */
package com.calnedor.services.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.MyTaskListModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {

	private List<MyTaskListModel> tasks;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Number of leading tasks exposed as rows; kept no larger than tasks.size() by the
	 * constructor, loadMore and removeTask.
	 */
	private int visibleCount;
	private int pageSize;
	
	public TaskListAdapter(Context context, List<MyTaskListModel> tasks, int visibleCount, int pageSize){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.context = context;
		this.tasks = tasks;
		// Clamped so a short first batch, for example 6 tasks with visibleCount 20, yields 6 rows.
		this.visibleCount = Math.min(visibleCount, tasks.size());
		this.pageSize = pageSize;
	}
	
	public List<MyTaskListModel> getTasks() {
		return tasks;
	}

	public void removeTask(MyTaskListModel obj) {
		// List.remove(Object) drops the first equal task. When none matches, the size is
		// unchanged, so the clamp below leaves the window alone.
		this.tasks.remove(obj);
		// Clamped to the shorter list before notifyDataSetChanged, so a task beyond the window slides
		// in and the refresh already reads the new count from getCount.
		visibleCount = Math.min(visibleCount, tasks.size());
		this.notifyDataSetChanged();
	}

	/**
	 * The window is not widened here, so the added tasks show only after loadMore.
	 */
	public void addTasks(List<MyTaskListModel> moreTasks) {
		this.tasks.addAll(moreTasks);
		this.notifyDataSetChanged();
	}
	
	/**
	 * True when all tasks were already shown or this call reveals the rest. With 30 tasks, 20
	 * shown and a page of 20, the first call shows 30 and returns true. A later call returns true
	 * without refreshing.
	 */
	public boolean loadMore() {
		boolean allShown = false;
		if (visibleCount == tasks.size()) {
			allShown = true;
		} else {
			visibleCount = Math.min(visibleCount + pageSize, tasks.size());
			this.notifyDataSetChanged();
			allShown = isFullyShown();
		}

		return allShown;
	}

	public boolean isFullyShown() {
		return visibleCount == tasks.size();
	}
	
	@Override
	public int getCount() {
		
		// An empty list gives 0 rows; otherwise the window size, not the list size, is the row
		// count.
		return tasks.size() == 0 ? 0 : visibleCount;
	}

	@Override
	public Object getItem(int arg0) {
		
		return tasks.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so removing a task shifts the ids of every later row.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
		    // Inflated once without a parent and reused, so the image and texts below are set
		    // again on every bind.
		    convertView = inflater.inflate(R.layout.task_list_item, null);
		}
		
		ImageView taskImg = (ImageView)(convertView.findViewById(R.id.task_cat_img));
		
		Picasso.with(context)
		.load(tasks.get(position).getImageUrl())
		.into(taskImg);
		
		TextView contents = (TextView)(convertView.findViewById(R.id.task_list_item_contents));
		contents.setText(tasks.get(position).getTaskName());
		
		TextView date = (TextView)(convertView.findViewById(R.id.task_cat_txt));
		date.setText(tasks.get(position).getStatus());
		
		TextView status = (TextView)(convertView.findViewById(R.id.task_list_item_time));
		status.setText(tasks.get(position).getTime());
		
		return convertView;
			
	}

}
