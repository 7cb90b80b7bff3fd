/*
 * Shows the words of one wordbook as a list and lets the user reorder it, mark every word
 * memorized or not, jump to a word by typing or by dragging a seek bar, add words, and attach a
 * picture to each word. onCreate builds a UI-thread handler and calls init, which reads
 * preferences and intent extras and wires the views. onResume then reloads the list from DBMaster
 * through loadWordList, which rebuilds the adapter and saves the order. A picture goes from
 * search, gallery or camera into a temp file, through the crop library, and is finally scaled and
 * written as a PNG to mImgPath.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MemoList extends AppCompatActivity implements View.OnClickListener {
	private String TAG = MemoList.class.getSimpleName();
	private Context context;
	private SharedPreferences myPref, comPref;
	private SharedPreferences.Editor editor;
	ListView mListview;
	private MemoAdapter adapter;
	/**
	 * Static, so it is shared by every instance; init replaces it each time and onDestroy closes
	 * it.
	 */
	private static DBMaster dbhelper;
	/**
	 * The list as last loaded; seek bar progress values are indexes into it.
	 */
	ArrayList<WordInfo> wordList;
	private MyHelper myHelper;
	private String cur_wordbook;
	private ImageButton btn_add;
	private ImageButton btn_search;
	private Button btn_search_close;
	private EditText et_keyword;
	private TableLayout tl_search_holder;
	private SeekBar seekbar;
	private TextView tv_ballon;

	private AdManager2 adManager;
	
    /**
     * Request codes for startActivityForResult. Menu.FIRST is 1, so these values run 0 and 2
     * through 7 and are distinct from each other.
     */
    private final int MENU_WRITE_MEMO = 0;
	private final int MENU_COMPLETED_CHANGE = Menu.FIRST + 1;
	private final int MENU_ORDER_CHANGE = Menu.FIRST + 2;
    private final int MENU_PHOTO_SEARCH = Menu.FIRST + 3;
	private final int MENU_CROP_FROM_CAMERA = Menu.FIRST + 4;
    private final int MENU_FROM_GALLERY = Menu.FIRST + 5;
    private final int MENU_FROM_CAMERA = Menu.FIRST + 6;

	/**
	 * Values carried in Message.arg1, not in what, and dispatched by the handler built in
	 * onCreate.
	 */
	private final int FLAG_REFRESH_LIST = 1;
	private final int FLAG_IMAGE_DOWN_COMPLETED = 2;
	private final int FLAG_IMAGE_DOWN_FAIL = 3;

	private Handler handler = null;

	/**
	 * Target file of the current word's picture, NO_MEDIA_PATH/word.png; deletePic removes it and
	 * the crop result overwrites it.
	 */
	private String mImgPath = "";

	private boolean mShowImage = true;

	/**
	 * Newest file made by getTempFile; showCropActivity always crops this file, so it must be set
	 * before a FLAG_IMAGE_DOWN_COMPLETED message is handled.
	 */
	File mTempFile = null;

	public static final String KEY_EDIT_MODE = "KEY_EDIT_MODE";

	public static final int MODE_NULL = 0;
	/**
	 * Passed under KEY_EDIT_MODE to open the memorized-status dialog as soon as init finishes.
	 */
	public static final int MODE_CHANGE_COMPLETE = 1;

	private int mMode = MODE_NULL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.memolist);
		// When recreated from saved state the activity closes itself, but the rest of onCreate
		// still runs first.
		if (savedInstanceState != null) {
			finish();
		}
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Created on the main thread, so handleMessage runs there; the worker thread in
		// getImageFromLocal posts here so the crop activity starts from the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.arg1) {
					case FLAG_REFRESH_LIST:
						adapter.notifyDataSetChanged();
						break;
					case FLAG_IMAGE_DOWN_COMPLETED:
						// msg.obj carries a path, but showCropActivity crops mTempFile rather than
						// this path.
						String outImgPath = msg.obj.toString();
						showCropActivity(outImgPath);
						break;
					case FLAG_IMAGE_DOWN_FAIL:
						toast(getString(R.string.down_failed_msg));
						break;
				}
			}
		};

	    init();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.memolist_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item_remind_image = menu.findItem(R.id.item_show_remind_image);
		// Syncs the checkbox with the flag each time the menu is shown, so toggles stay visible.
		item_remind_image.setChecked(mShowImage);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.item_complete_change:
				changeCompleted();
				break;
			case R.id.item_show_remind_image:
				// Flips the flag, applies it to the current adapter, and stores it so init
				// restores it on the next launch.
				mShowImage = !mShowImage;
				adapter.setIsShowImage(mShowImage);
				editor.putBoolean("KEY_SHOW_REMIND_IMAGE_MEMOLIST", mShowImage);
				editor.commit();
				break;
			case R.id.item_sort:
				changeOrder();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void changeCompleted() {
		// Index 0 marks every word "Y" and index 1 marks every word "N"; a tap applies at once and
		// closes the dialog, and index 1 starts preselected.
		final String[] items = { "모두 암기 상태로", "모두 미암기 상태로" };
		int def_idx = 1;
		AlertDialog.Builder ListDia = new AlertDialog.Builder(MemoList.this);
		ListDia.setTitle("암기 상태 변경");
		ListDia.setSingleChoiceItems(items, def_idx, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					setComplete(cur_wordbook, "Y");
					break;
				case 1:
					setComplete(cur_wordbook, "N");
					break;
				}
				dialog.dismiss();
			}
		});
		ListDia.create().show();
	}

	private void changeOrder() {
		int def_idx = 0;
		// Maps the stored order key to a dialog index so the current order is preselected; an
		// unknown key falls back to index 0. The keys must match those passed in the switch below,
		// because loadWordList stores the chosen key back.
		String cur_order = comPref.getString("memolist_order", "ALPHATBET_ASC");
		if (cur_order.equals("ALPHATBET_ASC")) {
			def_idx = 0;
		} else if (cur_order.equals("ALPHATBET_DESC")) {
			def_idx = 1;
		} else if (cur_order.equals("INPUT_ASC")) {
			def_idx = 2;
		} else if (cur_order.equals("INPUT_DESC")) {
			def_idx = 3;
		} else if (cur_order.equals("random")) {
			def_idx = 4;
		}
		// Item positions must match both the index mapping above and the switch below.
		final String[] items = { "알파벳순(오름차)", "알파벳순(내림차)","입력순(오름차)", "입력순(내림차)", "랜덤" };
		AlertDialog.Builder ListDia = new AlertDialog.Builder(this);
		ListDia.setTitle("정렬");
		ListDia.setSingleChoiceItems(items, def_idx, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					loadWordList(cur_wordbook, "ALPHATBET_ASC");
					break;
				case 1:
					loadWordList(cur_wordbook, "ALPHATBET_DESC");
					break;
				case 2:
					loadWordList(cur_wordbook, "INPUT_ASC");
					break;
				case 3:
					loadWordList(cur_wordbook, "INPUT_DESC");
					break;
				case 4:
					loadWordList(cur_wordbook, "random");
					break;
				}
				dialog.dismiss();
			}
		});
		ListDia.create().show();
	}

	/**
	 *
	 * @param do_mark "Y" "N"
	 */
	private void setComplete(String cur_wordbook, String do_mark) {
		// Opens the database before querying; on success onResume is called directly to reload the
		// list and reset the seek bar, which also reruns its ad logic.
		dbhelper.open();
		boolean success = dbhelper.markCompleteAll(cur_wordbook, do_mark);
		if (success) onResume();
	}

	private void loadWordList(String cur_wordbook) {
		// Uses the stored order, or alphabetical ascending when none has been saved.
		String cur_order = comPref.getString("memolist_order", "ALPHATBET_ASC");
		loadWordList(cur_wordbook, cur_order);
	}

	private void loadWordList(String cur_wordbook, String order) {
		dbhelper.open();
		// Each call builds a new adapter and listener, replacing the old ones, so the scroll
		// position resets; onResume saves and restores it around this call.
		wordList = dbhelper.getWordList(cur_wordbook, order);
		adapter = new MemoAdapter(context, R.layout.memolistitem, wordList);
		adapter.setIsShowImage(mShowImage);
		adapter.setOnButtonClickListener(new MemoAdapter.onButtonClickListener() {

			@Override
			public void onClick(View v, final WordInfo wordInfo) {
				switch (v.getId()) {
					case R.id.btn_image:
						alertAddPicDialog(wordInfo.word);
						break;
					case R.id.btn_go_diff_memorize:
						myHelper.goDiffMemorize(wordInfo);
						break;
					case R.id.btn_go_important:
						myHelper.goImportant(wordInfo);
						break;
					case R.id.iv_image:
						// Tapping the picture copies the word's existing image into a fresh temp
						// file and opens the cropper, so the picture can be cropped again.
						mImgPath = Main2.NO_MEDIA_PATH + "/" + wordInfo.word + ".png";
						getImageFromLocal(mImgPath, mImgPath);
						break;
				}
				// Redraws after any button so changes made by MyHelper or the dialog appear.
				adapter.notifyDataSetChanged();
			}
		});
		mListview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Saves the order so the one-argument loadWordList and the sort dialog's default use it
		// later.
		editor.putString("memolist_order", order);
		editor.commit();
	}

	private void alertAddPicDialog(final String word) {
		// Set before the dialog opens so that deletePic and the crop result act on this word's
		// file.
		mImgPath = Main2.NO_MEDIA_PATH + "/" + word + ".png";
		final String[] items = {"검색", "사진앨범", "카메라", "삭제" };
		int def_idx = 0;
		AlertDialog.Builder ListDia = new AlertDialog.Builder(MemoList.this);
		ListDia.setTitle("연상 사진 선택");
		ListDia.setSingleChoiceItems(items, def_idx, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						Intent intent = new Intent(MemoList.this, SelectImageActivity.class);
						intent.putExtra("com.vallador.wordtalk.KEY_WORD", word);
						// NO_HISTORY keeps the search screen off the back stack once the user
						// leaves it.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(intent, MENU_PHOTO_SEARCH);
						break;
					case 1:
						getPicFormGallery();
						break;
					case 2:
						getPicFormCamera();
						break;
					case 3:
						deletePic();
						break;
				}
				dialog.dismiss();
			}
		});
		ListDia.create().show();
	}

	/**
	 * Convert a file to content uri
	 * Create :
	 * 		Uri fileUri = getImageContentUri(context,new file(FILE_PATH));
	 *
	 * Determine what kind of file is:
	 * 		Intent.setDataAndType(fileUri, "image/*");
	 */
	public static Uri getImageContentUri(Context context, java.io.File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/external/images/media");
			cursor.close();
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	private void showCropActivity(String outImgPath) {
		// Crops mTempFile with guidelines and multi-touch on; the result returns with
		// CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		CropImage.activity(getImageContentUri(getApplicationContext(), mTempFile))
				.setGuidelines(CropImageView.Guidelines.ON)
				.setMultiTouchEnabled(true)
				.start(this);
	}

	private void getPicFormGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, MENU_FROM_GALLERY);
	}

	private void getPicFormCamera() {
		Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// getTempFile makes a new empty file and sets mTempFile, so the camera writes into the
		// same file that the crop step later reads.
		camera_intent.putExtra( MediaStore.EXTRA_OUTPUT, getImageContentUri(getApplicationContext(), getTempFile()));
		try {
			camera_intent.putExtra("return-data", true);
			// Starts the camera only if some app can handle the intent; otherwise nothing happens.
			if (camera_intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(camera_intent, MENU_FROM_CAMERA);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getImageFromLocal(final String imgUrl, final String outImgPath) {
		// Decodes and re-encodes off the UI thread; any exception ends the thread without a
		// message, so no crop starts and no toast is shown.
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 1 decodes at full resolution.
					options.inSampleSize = 1;
					options.inPurgeable = true;
					options.inDither = true;
					bitmap = BitmapFactory.decodeFile(imgUrl, options);
					// getTempFile also sets mTempFile, which is the file showCropActivity hands to
					// the cropper.
					FileOutputStream out = new FileOutputStream(getTempFile().getAbsolutePath());
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
					Message msg = handler.obtainMessage();
					msg.arg1 = FLAG_IMAGE_DOWN_COMPLETED;
					msg.obj = outImgPath;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * skip keeps going until n bytes are skipped or EOF is reached. When the wrapped skip returns
	 * 0 it reads one byte to tell a stall from EOF; e.g. for n = 10, skips of 4 and then 0
	 * followed by a successful read give 5 and the loop continues.
	 */
	class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break;// we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Each call makes a new millisecond-stamped name, so earlier temp files are left in place.
	 * When external storage is not mounted it returns null and mTempFile stays null.
	 */
	private File getTempFile() {
		File file = null;
		mTempFile = null;
		if (isSDCARDMounted()) {
			mTempFile = new File(Main2.NO_MEDIA_PATH, "tmp_" + String.valueOf(System.currentTimeMillis()) + ".png");
			try {
				if (mTempFile.exists()) mTempFile.delete();
				mTempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			file = mTempFile;
		}
		return file;
	}

	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) return true;
		return false;
	}

	private String getImgPath(Uri uri) {
		String path;
		// Resolves a gallery URI to a file path through the DATA column, falling back to the URI's
		// own path when the query gives no cursor.
		Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} else {
			path = uri.getPath();
		}
		return path;
	}

	private void deletePic() {
		File delfile = new File(mImgPath);
		// Refreshes only when a file was actually there to delete, so the row stops showing the
		// picture.
		if (delfile.exists()) {
			delfile.delete();
			adapter.notifyDataSetChanged();
		}
	}

	private void showWriteMemo() {
		Intent intent = new Intent(context, GoogleDic.class);
		// A row_id of "-1" with insert mode and the target wordbook asks GoogleDic for a new
		// entry; its OK result reloads the list.
		intent.putExtra("row_id", "-1");
		intent.putExtra("work_mode", "insert");
		intent.putExtra("insert_wordbook", cur_wordbook);
		startActivityForResult(intent, MENU_WRITE_MEMO);
	}

	private void searchHolderVisible(boolean bool) {
		if (bool) {
			// Returns early when already visible so the slide-in animation does not replay;
			// opening also focuses the keyword field.
			if (tl_search_holder.getVisibility() == View.VISIBLE) {
				return;
			}
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_in);
			tl_search_holder.startAnimation(anim);
			tl_search_holder.setVisibility(View.VISIBLE);
			et_keyword.requestFocus();
		} else {
			if (et_keyword.getVisibility() == View.GONE) {
				return;
			}
			Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
			anim.setDuration(200);
			tl_search_holder.startAnimation(anim);
			tl_search_holder.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only OK results are handled; a cancel from any screen is ignored.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case MENU_WRITE_MEMO:
					loadWordList(cur_wordbook);
					break;
				case MENU_PHOTO_SEARCH:
					String imgLink = intent.getStringExtra("image_link");
					String outImgPath = intent.getStringExtra("outImgPath");
					break;
				case MENU_FROM_GALLERY:
					String imgPath = getImgPath(intent.getData());
					// Copies the picked image into a temp file, then the handler opens the
					// cropper; the crop output later goes to mImgPath.
					getImageFromLocal(imgPath, mImgPath);
					break;
				case MENU_FROM_CAMERA:
					// The camera has already written into mTempFile, so the crop step is triggered
					// straight away through the handler.
					Message msg = handler.obtainMessage();
					msg.arg1 = FLAG_IMAGE_DOWN_COMPLETED;
					msg.obj = mImgPath;
					handler.sendMessage(msg);
					break;
				case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
					CropImage.ActivityResult result = CropImage.getActivityResult(intent);
					Uri resultUri = result.getUri();
					Bitmap croppedBitmap = null;
					try {
						croppedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
						// Scales to the fixed crop dimensions in pixels, not keeping the aspect
						// ratio, then writes a PNG over the word's picture file.
						Bitmap resizedbitmap = Bitmap.createScaledBitmap(croppedBitmap, (int) getResources().getDimension(R.dimen.crop_image_width), (int) getResources().getDimension(R.dimen.crop_image_height), false);
						FileOutputStream out;
						out = new FileOutputStream(mImgPath);
						resizedbitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
						out.flush();
						out.close();
						adapter.notifyDataSetChanged();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_search:
				searchHolderVisible(true);
				break;
			case R.id.btn_search_close:
				searchHolderVisible(false);
				break;
			case R.id.btn_add:
				showWriteMemo();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Ads run only for users who have not bought ad removal and only when MyHelper.isUseAd is
		// set; the first resume creates the manager and later ones resume it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 구입한 유저가 아닐경우 광고 시작
				if (!Main2.mIsPurchaseAdFree) {
					if (!MyHelper.isUseAd) return;
					if (adManager == null)
						adManager = new AdManager2(MemoList.this);
					else {
						adManager.onResume();
					}
				} else {
					View adParent = (View) findViewById(R.id.adParent);
					adParent.setVisibility(View.GONE);
				}
			}
		});
		
		// Captures the first visible row and its offset before loadWordList swaps in a new
		// adapter, so the view can return to the same spot.
		int index = mListview.getFirstVisiblePosition();
		View v = mListview.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		loadWordList(cur_wordbook);
		// Progress runs from 0 to size-1, one step per word in wordList.
		seekbar.setMax(wordList.size() - 1);
		mListview.setSelectionFromTop(index, top);
	}

	
	@Override
	protected void onPause() {
	    super.onPause();
	    if (adManager != null) adManager.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closes the shared static helper and releases the ad manager and adapter before the
		// activity goes.
		if (dbhelper != null) {
			dbhelper.close();
		}
		if (adManager != null) adManager.onDestroy();
		if (adapter != null) adapter.onDestroy();
		super.onDestroy();
	}

	private void init() {
		context = this;
		myPref = PreferenceManager.getDefaultSharedPreferences(context);
		// User settings come from the default preferences; this screen's order and picture toggle
		// live in "wordtalkPref", which editor writes.
		comPref = context.getSharedPreferences("wordtalkPref", MODE_PRIVATE);
		editor = comPref.edit();
		if (myPref.getBoolean("key_screen_on", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		mShowImage = comPref.getBoolean("KEY_SHOW_REMIND_IMAGE_MEMOLIST", true);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// Without extras cur_wordbook stays null and the title is left unchanged.
			cur_wordbook = bundle.getString("wordbook");
			mMode = bundle.getInt(KEY_EDIT_MODE);
			setTitle(cur_wordbook);
		}

		dbhelper = new DBMaster(this);
		myHelper = new MyHelper(context, dbhelper);
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		btn_search_close = (Button) findViewById(R.id.btn_search_close);
		tv_ballon = (TextView) findViewById(R.id.tv_ballon);
		et_keyword = (EditText) findViewById(R.id.et_keyword);
		tl_search_holder = (TableLayout) findViewById(R.id.tl_search_holder);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tv_ballon.setVisibility(View.GONE);
				int progress = seekBar.getProgress();
				// Progress indexes wordList, and adapter.findWord turns that word into a list
				// position. An empty list, or one that lost words since onResume set the max,
				// has no word there, so the list stays put.
				if (progress >= wordList.size()) return;
				String word = wordList.get(progress).word;
				int position = adapter.findWord(word);
				mListview.setSelection(position);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tv_ballon.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The balloon text changes only while a drag is in progress, that is between the
				// start and stop callbacks.
				if (tv_ballon.getVisibility() == View.VISIBLE && progress < wordList.size())
					tv_ballon.setText(wordList.get(progress).word);
			}
		});
		
		mListview = (ListView) findViewById(R.id.list);

		btn_add.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		btn_search_close.setOnClickListener(this);
		et_keyword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke jumps the list to the position adapter.searchWord returns for
				// the current text.
				int position = adapter.searchWord(s.toString());
				mListview.setSelection(position);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		// Opens the status dialog at once when the caller asked for it.
		if (mMode == MODE_CHANGE_COMPLETE) {
			changeCompleted();
		}
	}

	private void toast(String msg) {
		Toast.makeText(MemoList.this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// Returns the launching intent with RESULT_OK so the caller can refresh after this screen
		// closes.
		Intent data = getIntent();
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}
}
