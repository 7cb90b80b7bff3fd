/*
 * Shows a screen listing the runtime permissions the app still lacks, and asks for all of them at
 * once when the allow button is pressed. onCreate sets up the list, then a background task filters
 * the fixed catalogue of three permissions down to those not granted, keeps them in mPermList, and
 * only then attaches the adapter. The button sends every missing permission to the system under
 * REQ_PERMISSION. If the first result comes back granted, a second background task creates two
 * folders under Main2.WORDTALK_ROOT and closes the screen. mPermList is shared by the checking
 * task, the request method and the adapter.
 */
package com.vallador.wordtalk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.Main2;
import com.vallador.wordtalk.R;
import com.vallador.wordtalk.view.SimpleDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;

public class PermissionListActivity extends AppCompatActivity {
	private static final String TAG = "PermissionListActivity";
	/**
	 * Request code matched in onRequestPermissionsResult; results for any other code are passed to
	 * super.
	 */
	public static final int REQ_PERMISSION = 1;

	public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	public static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";
	public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

	private Context mContext;

	private RecyclerView mRecyclerView;
	private MyAdapter mAdapter;
	/**
	 * Fixed catalogue built in an instance initializer; its order decides both the row order and
	 * the order of the permission request. The Korean title and message are what each row
	 * displays.
	 */
	private ArrayList<PermissionDO> mPermListAll = new ArrayList<PermissionDO>(){
		{
			add(new PermissionDO(PERMISSION_WRITE_EXTERNAL_STORAGE,
					"저장공간 및 파일사용 권한",
					"발음받기, 단어장백업, 추가 단어장 다운로드, 연상이미지저장등을 위해 반듯이 필요한 권한입니다.", false));
			add(new PermissionDO(PERMISSION_RECORD_AUDIO,
					"오디오 녹음",
					"사용자의 발음을 녹음하여 학습에 활용하기 위해 필요한 권한입니다.", false));
			add(new PermissionDO(PERMISSION_READ_PHONE_STATE,
					"전화 상태 확인 권한.",
					"학습시 전화수신 여부확인을 위해 필요한 권한입니다. 학습시 전화가 오면 자동으로 학습을 일시정지하게 합니다.", false));
		}
	};
	/**
	 * Holds only the permissions not yet granted. It stays empty until CheckGrantTask has run,
	 * which replaces it with a new list.
	 */
	private ArrayList<PermissionDO> mPermList = new ArrayList<PermissionDO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("필수 권한 요청");
		mContext = this;
		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow closes the screen, but control still falls through to super, whose result
		// is returned.
		if (id == android.R.id.home) {
			finish();

		}
		return super.onOptionsItemSelected(item);
	}

	private void init() {
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);
		// use a linear layout manager
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mLayoutManager.scrollToPosition(0);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.scrollToPosition(0);
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(mContext));
		// the adapter is attached once the missing permissions are known
		mAdapter = new MyAdapter();
		// The grant check runs off the main thread; its onPostExecute calls setData on the main
		// thread, so the list is blank until the check finishes.
		CheckGrantTask checkGrantTask = new CheckGrantTask();
		checkGrantTask.execute();
		Button btn_allow = (Button) findViewById(R.id.btn_allow);
		btn_allow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPermissions();
			}
		});
	}

	private void requestPermissions(){
		// An empty list means everything is already granted, or the check has not finished yet;
		// either way only a toast is shown and nothing is requested.
		if(mPermList.size() == 0){
			Toast.makeText(mContext, "승인할 권한이 없습니다", Toast.LENGTH_LONG).show();
			return;
		}else{
			// The array keeps mPermList order, e.g. if only audio and phone state are missing it
			// is {RECORD_AUDIO, READ_PHONE_STATE}, so grantResults[0] later refers to audio.
			String[] permissions = new String[mPermList.size()];
			for(int i=0; i<mPermList.size();i++){
				permissions[i] = mPermList.get(i).permission;
			}
			ActivityCompat.requestPermissions(PermissionListActivity.this, permissions,REQ_PERMISSION);
		}
	}

	/**
	 * Attaching the adapter makes the RecyclerView read mPermList through getItemCount; it is
	 * called only from CheckGrantTask.onPostExecute.
	 */
	private void setData(){
		mRecyclerView.setAdapter(mAdapter);
	}
	/**
	 * Below API 23 (M) permissions are granted at install time, so this returns true; from M on it
	 * asks ActivityCompat.checkSelfPermission.
	 */
	public static boolean isGranted(Context context, String permissionName){
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}else{
			Log.d(TAG, ""+permissionName +"/"+(ActivityCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED));
			return ActivityCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {

			case REQ_PERMISSION: {

				for(int result: grantResults){
					Log.d(TAG, "result "+(result == PackageManager.PERMISSION_GRANTED));
				}
				for(int i=0; i < permissions.length; i++){
					Log.d(TAG, "onRequestPermissionsResult "+i+"/"+ permissions[i] +"/"+grantResults[i] +"/"+
							(grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED));
				}
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Only the first permission in the request decides this step, e.g. results
					// {GRANTED, DENIED} still create the folders and close the screen, while a
					// first DENIED leaves the screen open.
					CreateFolderTask createFolderTask = new CreateFolderTask();
					createFolderTask.execute();

				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Creates the "wordtalk" and ".wordtalk" folders under the root if they are absent; mkdirs
	 * also creates missing parents, and a failure is only logged.
	 */
	class CreateFolderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			File file = new File(Main2.WORDTALK_ROOT, "wordtalk");
			Log.d(TAG, "down folder exists: "+file.getAbsolutePath()+"/"+file.exists());
			if(file.exists() == false){
				boolean isSuccess = file.mkdirs();
				Log.d(TAG, "down folder : "+file.getAbsolutePath()+"/"+isSuccess);
			}
			File file2 = new File(Main2.WORDTALK_ROOT, ".wordtalk");
			Log.d(TAG, "NO_MEDIA_PATH exists: "+file2.getAbsolutePath()+"/"+file2.exists());
			if(file2.exists() == false){
				boolean isSuccess = file2.mkdirs();
				Log.d(TAG, "NO_MEDIA_PATH folder : "+file2.getAbsolutePath()+"/"+isSuccess);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The screen closes once both folders have been attempted, whether or not mkdirs
			// succeeded.
			finish();
		}
	}

	/**
	 * Rebuilds the list of missing permissions on each run; the Integer result is always null.
	 */
	public class CheckGrantTask extends AsyncTask<Object, Void, Integer> {
		@Override
		protected Integer doInBackground(Object... params) {
			// A new list is assigned rather than clearing the old one, and the adapter reads the
			// mPermList field on every call, so it sees this list once it is attached.
			mPermList = new ArrayList<>();
			for(int i=0; i<mPermListAll.size();i++){
				String permission = mPermListAll.get(i).permission;
				if(isGranted(mContext, permission) == false){
					mPermList.add(mPermListAll.get(i));
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			super.onPostExecute(integer);
			setData();

		}
	}
	class PermissionDO{
		String permission, title, notiMsg;
		boolean isSelected = false;

		public PermissionDO(String permission, String title, String notiMsg, boolean isSelected) {
			this.permission = permission;
			this.title = title;
			this.notiMsg = notiMsg;
			this.isSelected = isSelected;
		}
	}

	/**
	 * Shows one row per entry of mPermList, reading the field on each call rather than keeping its
	 * own copy.
	 */
	public class MyAdapter extends RecyclerView.Adapter<ListItemViewHolder> {
		private String TAG = "RecycleListAdapter";

		// Create new views (invoked by the layout manager)

		@Override
		public ListItemViewHolder onCreateViewHolder(ViewGroup parent,
													 int viewType) {
			// create a new view
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View row = inflater.inflate(R.layout.permission_list_item, parent,
					false);
			ListItemViewHolder vh = new ListItemViewHolder(row);

			return vh;
		}

		@Override
		public void onBindViewHolder(final ListItemViewHolder holder,
									 final int position) {
			// position indexes mPermList directly, so rows follow the catalogue order of the
			// missing permissions.
			holder.mTv_title.setText(mPermList.get(position).title);
			holder.mTv_msg.setText(mPermList.get(position).notiMsg);
		}

		@Override
		public int getItemCount() {
			return mPermList.size();
		}
	}

	/**
	 * Looks up the title and message views once per row view so binding does not repeat
	 * findViewById.
	 */
	public static class ListItemViewHolder extends RecyclerView.ViewHolder {
		TextView mTv_title, mTv_msg;

		public ListItemViewHolder(View v) {
			super(v);
			mTv_title = (TextView) v.findViewById(R.id.tv_title);
			mTv_msg = (TextView) v.findViewById(R.id.tv_msg);
		}
	}
}
