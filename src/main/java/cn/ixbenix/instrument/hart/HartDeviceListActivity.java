/*
 * Lists stored device records from HartDeviceDao in pages, so the user can open one record or
 * export all of them to CSV. LoadMoreTask fetches pageSize records starting at loadedCount off the
 * UI thread. It appends them to the adapter and drops the oldest entries so that at most maxItems
 * stay. A load starts on create, when the list comes to rest with its last row visible, or when
 * the footer row is tapped. The loading flag blocks a second load while one is running, and
 * reachedEnd stops loads after an empty page. Export asks for confirmation, requests write-storage
 * permission if it is missing, runs ExportCsvTask and opens PreviewActivity on the written file.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonStringRes;
import cn.ixbenix.instrument.hart.adapter.DeviceListAdapter;
import cn.ixbenix.instrument.hart.db.HartDeviceDao;
import cn.ixbenix.instrument.hart.db.RecordItem;
import cn.ixbenix.instrument.hart.protocol.CsvExportUtil;
import cn.ixbenix.instrument.hart.protocol.UiHelper;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HartDeviceListActivity extends BaseActivity implements EditTitleBar.OnTitleBarClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	
	private static String logTag = "HartDeviceListActivity";
	
	private EditTitleBar titleBar;
	private ListView listView;
	
	
	DeviceListAdapter deviceAdapter;

//用于listview显示的变量
	View loadingView;
	TextView statusText;
	View footerView;
	/**
	 * Set by the LoadMoreTask constructor and cleared in its onPostExecute.
	 */
	AtomicBoolean loading = new AtomicBoolean(false);
	AtomicBoolean reachedEnd = new AtomicBoolean(false);
	int pendingPosition = -1;
	/**
	 * True while the storage permission request from the export dialog is outstanding. It is
	 * cleared when the result arrives.
	 */
	protected boolean needsPermission = false;
	
//用于分页加载控制
	int firstVisibleItem = 0;
	int visibleItemCount = 0;
	int totalItemCount = 0;
	int scrollState = 0;
	/**
	 * Offset of the next query. It grows by the size of each page and is not reduced when old rows
	 * are trimmed, so each query moves further on. Example: after four pages of 10 it is 40, and
	 * the fifth page starts at offset 40.
	 */
	int loadedCount = 0;
	int pageSize = 10;
	int maxItems = 40;
//用于分页加载控制

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutRes.activityDeviceList);
		listView = (ListView) findViewById(IdRes.deviceListView);
		titleBar = (EditTitleBar) findViewById(IdRes.titleBar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(StringRes.exportButton);
		titleBar.setTitle(StringRes.deviceListTitle);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

//listview显示的内容
		//加上header
		View header = LayoutInflater.from(this).inflate(LayoutRes.listHeader, null);
		// The header takes list position 0, so record positions are shifted by one. The footer is
		// the last position.
		listView.addHeaderView(header);
		//加上footer,底部显示的刷新内容
		this.footerView = LayoutInflater.from(this).inflate(LayoutRes.listFooter, null);
		listView.addFooterView(footerView);
		
		//加上adapter
		DeviceListAdapter adapter = new DeviceListAdapter(this, 0, 0, new ArrayList<RecordItem>());
		this.deviceAdapter = adapter;
		listView.setAdapter(adapter);

		loadingView = footerView.findViewById(IdRes.loadingView);
		statusText = (TextView) footerView.findViewById(IdRes.footerText);
		statusText.setText(StringRes.loadMore);
		loadingView.setVisibility(View.GONE);
		//立刻启动线程从数据拿数据显示

		new LoadMoreTask(this).execute();
		
		
	}
	
	

	private void checkLoadMore() {
		Log.i(logTag, "isScrollCompleted currentVisibleItemCount: " + this.visibleItemCount + " currentFirstVisibleItem:"
				+ firstVisibleItem);
		Log.i(logTag, "isScrollCompleted totalItemCount: " + this.totalItemCount);
		// Example: firstVisibleItem 5 and visibleItemCount 6 with totalItemCount 11 means the last
		// row, the footer, is on screen, so the next page is requested. totalItemCount includes
		// the header and the footer.
		if (this.visibleItemCount > 0 && this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& this.totalItemCount == (this.firstVisibleItem + this.visibleItemCount) && !this.loading.get()) {
			this.loading.set(true);
			if(!reachedEnd.get()) {
				new LoadMoreTask(this).execute();
			}
		}
	}

	/**
	 * 返回
	 */
	@Override
	public void onBack() {
		finish();
		overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
	}

	/**
	 * 保存
	 */
	@Override
	public void onSave() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(CommonStringRes.dialogTitle));
		builder.setMessage(this.getString(StringRes.exportConfirmMessage));
		builder.setCancelable(true);
		builder.setNegativeButton(StringRes.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}

		});
		builder.setPositiveButton(StringRes.confirm, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Without the permission, the request is made with code 103, and the export
				// continues in onRequestPermissionsResult once it is granted.
				if (ContextCompat.checkSelfPermission(HartDeviceListActivity.this,
		                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
		                != PackageManager.PERMISSION_GRANTED) {
					
					ActivityCompat.requestPermissions(HartDeviceListActivity.this,
							 new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 103);
					needsPermission = true;
				} else {
					new ExportCsvTask().execute();
				}
				

			}

		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code counts, including 11 from PreviewActivity, so an OK result closes this
		// list.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The last position is the footer, and tapping it requests the next page. Position 0 is
		// the header and is ignored.
		if(position==parent.getCount()-1) {
			if (!this.loading.get()) {
				this.loading.set(true);
			if(!reachedEnd.get()) {
				new LoadMoreTask(this).execute();
			}
			}
		} else if (position>0) {
			// One is subtracted for the header to get the adapter index.
			RecordItem item =  deviceAdapter.getItem(position-1);
			Intent intent = new Intent(this, HartDeviceParamActivity.class);
			intent.putExtra("recordId", item.getId());
			startActivity(intent);
			overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);
		}
	}
	
	
	private class LoadMoreTask extends AsyncTask<Void, Void, List<RecordItem>> {
		private Activity hostActivity;

		private LoadMoreTask(Activity activity) {
			this.hostActivity = activity;
			// The flag is raised in the constructor, so it is already set before execute,
			// including for the load started in onCreate.
			loading.set(true);
		}

		@Override
		protected void onPreExecute() {
			statusText.setText(CommonStringRes.loading);
			loadingView.setVisibility(View.VISIBLE);
			Log.i(logTag, "try to LoadMoreItemsTask ");
			super.onPreExecute();
		}

		@Override
		protected List<RecordItem> doInBackground(Void... arg0) {
			// Runs on a background thread, and the page is read using the current loadedCount as
			// its offset.
			List<RecordItem> data = queryRecords(loadedCount, pageSize);
			return data;
		}

		@Override
		protected void onPostExecute(List<RecordItem> data) {
			loading.set(false);
			// An empty page marks the end, and later scrolls or footer taps start no task.
			if (data.size() > 0) {
				statusText.setText(StringRes.loadMore);
			} else {
				reachedEnd.set(true);
				statusText.setText(StringRes.noMoreData);
			}
			loadingView.setVisibility(View.GONE);
			Log.i(logTag, "LoadMoreItemsTask onPostExecute data list size is " + data.size());

			if (data.size() > 0) {
				Log.i(logTag, "data list size is " + data.size());
				
				loadedCount +=data.size();
				
				deviceAdapter.addAll(data);
				
				Log.i(logTag, "whole list size is " + deviceAdapter.getCount());
				
				// Oldest rows are removed from the front. Example: 40 shown plus a page of 10
				// gives 50, and the first 10 are removed to return to 40.
				while(deviceAdapter.getCount()>maxItems) {
					deviceAdapter.remove(deviceAdapter.getItem(0));
				}
				Log.i(logTag, "finally whole list size is " + deviceAdapter.getCount());
				deviceAdapter.notifyDataSetChanged();
			}
			
			
			
			super.onPostExecute(data);
		}

		
	}
	
	public List<RecordItem> queryRecords(int offset, int size) {
		return HartDeviceDao.getInstance(this).queryPage(size, offset);
	}


	
	private class ExportCsvTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... arg0) {
			
			// Runs off the UI thread. The path it returns is passed to onPostExecute.
			return CsvExportUtil.exportCsv(HartDeviceListActivity.this);
		}

		@Override
		protected void onPreExecute() {
			Log.i(logTag, "try to ExportToCSVTask ");
			showProgress();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String path) {
			dismissProgress();
			// No path means the file could not be written.
			if (path == null) {
				UiHelper.showAlertResIds(CommonStringRes.dialogTitle, StringRes.exportFailed, HartDeviceListActivity.this);
				return;
			}
				Intent intent = new Intent(HartDeviceListActivity.this, PreviewActivity.class);
				intent.putExtra("path", path);
				// Request code 11 leads to onActivityResult, where RESULT_OK from the preview
				// closes this activity.
				startActivityForResult(intent, 11);
				overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);
			super.onPostExecute(path);

		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		 
		 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 switch (requestCode) {
		 // Request 103 comes only from the export confirmation, and the export starts here when
		 // the permission dialog returns it granted.
		 case 103:
			 needsPermission = false;
			 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				 new ExportCsvTask().execute();
			 }
			 break;
		 default:
			 break; 
		 }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only the positions are stored here. checkLoadMore runs on scroll state changes, not on
		// every scroll event.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// The check passes only once the state reaches idle.
		this.checkLoadMore();
		
	}
}
