/*
 * Lets the user pick a folder from a grid and returns its wordbook name to the calling activity.
 * onCreate loads the folder list from DBMaster on a worker thread, then posts a message to a
 * Handler so the adapter is built on the main thread. Tapping a cell puts that entry's wordbook
 * into the launching intent under "select_folder_name" and finishes with RESULT_OK; the home
 * button finishes without setting a result.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FolderView extends AppCompatActivity {
	private final String TAG="FolderView";
	GridView mGrid;
	private ArrayList<WordInfo> wordList = null;
	DBMaster dbHelper = null;
	private List<ResolveInfo> mApps;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.folderview);
		setTitle("폴더");

		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// position indexes wordList directly because the adapter was built over this same
				// list.
				WordInfo winf = wordList.get(position);
				Intent intent = getIntent();
				intent.putExtra("select_folder_name", winf.wordbook);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
										   int position, long id) {
				// Returning true consumes the long press, so it does not also fire the click
				// listener.
				return true;
			}
		});

		// Created on the main thread inside onCreate, so handleMessage runs there; arg1 0 is the
		// only case that does anything.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
					case 0 :
						FolderAdapter adapter = new FolderAdapter(FolderView.this, R.layout.folderviewitem, wordList);
						mGrid.setAdapter(adapter);
						break;
					default :
						break;
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				dbHelper = new DBMaster(FolderView.this);

				int size = getList();

				// With no folders no message is posted, so the grid never gets an adapter and
				// stays empty.
				if(size > 0) {
					Message msg = new Message();
					msg.arg1 = 0;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on the worker thread: opens the database, replaces wordList and closes it, returning
	 * the count that decides whether to post to the handler.
	 */
	private int getList() {
		dbHelper.open();

		Log.d(TAG, "dbHelper " + DBMaster.isOpen );

		wordList = dbHelper.getFolderkList();

		dbHelper.close();

		return wordList.size();
	}

	/**
	 * Caches a cell's child views in its tag, so a recycled convertView skips findViewById.
	 */
	static class ViewHolder{
		ImageView folderIcon;
		TextView folderName;
	}
	public class FolderAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<WordInfo> mWordList;
		private int mLayout;
		private LayoutInflater mInflater;

		public FolderAdapter(Context context, int alayout, ArrayList alist) {
			this.mContext = context;
			// Keeps a reference to the caller's list rather than a copy, so both read the same
			// entries.
			mWordList = alist;
			mLayout = alayout;
			mInflater = LayoutInflater.from(mContext);
		}

		public final int getCount() {
			return mWordList.size();
		}

		public final Object getItem(int position) {
			return mWordList.get(position);
		}

		public final long getItemId(int position) {
			// Row ids are just positions; no stable ids come from the data.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(mLayout, parent, false);
				holder = new ViewHolder();
				holder.folderIcon = (ImageView) convertView.findViewById(R.id.folderIcon);
				holder.folderName = (TextView) convertView.findViewById(R.id.folderName);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every cell shows the same folder icon; only the name text differs.
			Drawable icon = getResources().getDrawable(R.drawable.ic_vallador_folder);
			holder.folderIcon.setImageDrawable(icon);
			holder.folderName.setText(mWordList.get(position).wordbook);

			return convertView;
		}
	}

}
