/*
 * Shows the word books of the folder held in Main2.mSelectedFolder as a list and gives each book
 * an action menu. init loads the books on a worker thread and posts the result to commonHandler,
 * which runs on the main thread and also shows and hides the shared progress dialog pd during a
 * backup export. Tapping a row opens showWordbookMenu; its options start other activities or open
 * dialogs that change the database through the static DBMaster. Most options end with refresh,
 * which asks Main2 to rebuild this tab. The first visible row is saved under "selected_position"
 * in the "wordtalkPref" preferences and restored when the list is built.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallador.wordtalk.common.ExcelHelper;

import java.io.File;
import java.util.ArrayList;

public class WordbookFragment extends Fragment {
	private String TAG = "WordbookFragment";
	
    /**
     * Static, so every instance shares them; init assigns both, and showWordbookMenu writes the
     * saved scroll position through editor.
     */
    public static SharedPreferences myPref;
    public static SharedPreferences.Editor editor;
    
	RelativeLayout mRoot = null;
	FloatingActionButton mFab;
	Context mContext;
	private ListView mListView = null;
	private ArrayList<WordInfo> wordbookList;
	private WordbookListAdapter wordbookListAdapter;	
	/**
	 * Static and replaced on each onCreateView; every use opens it, reads or writes, then closes
	 * it.
	 */
	private static DBMaster dbhelper;
	private MyHelper myHelper = null;
	private ProgressDialog pd = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {						
		// With no container no view is built and init never runs, so the preferences, pd and
		// commonHandler stay unset for this instance.
		if (container == null) {
			return null;
		}
		mContext = getActivity();
		// Created before init because the loader thread that init starts reads from it at once.
		dbhelper = new DBMaster(mContext);				
		mRoot = (RelativeLayout)inflater.inflate(R.layout.main, container, false);
		mListView = (ListView) mRoot.findViewById(android.R.id.list);                		
		LinearLayout ll_emptyList = (LinearLayout)mRoot.findViewById(R.id.emptyView);
		mListView.setEmptyView(ll_emptyList);
		
		mFab = (FloatingActionButton)mRoot.findViewById(R.id.fab);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, WebBrowser.class);
				startActivity(i);
			}
		});
		
		// Ad-free purchasers get zero padding around the root layout.
		if (Main2.mIsPurchaseAdFree == true) {
			mRoot.setPadding(0, 0, 0, 0);
		}
		
		init();
				
		return mRoot;
	}
	/**
	 * Rebuilding is left to Main2, which receives this tab's tag "TAG_WORDBOOK".
	 */
	public void refresh() {
		((Main2)getActivity()).refresh("TAG_WORDBOOK");
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public static WordbookFragment newInstance(int sectionNumber) {
		WordbookFragment fragment = new WordbookFragment();
		return fragment;
	}
			
	/**
	 * Order matters: pd and commonHandler must exist before the loader thread starts, because that
	 * thread may post message 2 at any moment.
	 */
	private void init() {
		myPref = getActivity().getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);
        editor = myPref.edit();
        
        myHelper = new MyHelper(mContext);
        
        LinearLayout ll_folderInfo = (LinearLayout)mRoot.findViewById(R.id.folder_container);
        ll_folderInfo.setOnClickListener(getOnClickListener());

        pd = new ProgressDialog(mContext);
        pd.setCancelable(false);
		pd.setTitle("단어장 나누기");
		pd.setMessage("잠시 기다려 주세요. 단어장을 나누고 있습니다.");
		pd.setIndeterminate(true);
				
		// arg1: 0 = show progress, 1 = backup done, 2 = word book list loaded
	    commonHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // Any message other than 0 closes pd first, so pd is already gone before the
	            // backup-complete alert or the loaded list appears.
	            if (msg.arg1 != 0 && pd != null && pd.isShowing()) {
	            	pd.dismiss();
	            }
	            switch (msg.arg1) {
				case 0:
			        pd.show();
					break;
				case 1:
					alertBackupCompleted();
					break;
				case 2:
					setWordbookList(Main2.mSelectedFolder);
					break;
	            }
	        }
	    };
		
		// Reads the word books off the main thread. Message 2 is sent only when the count is above
		// 0, so an empty folder leaves the list without an adapter and its empty view stays
		// visible.
		new Thread(new Runnable() {
			@Override
			public void run() {
	    		if (getWordbookList(Main2.mSelectedFolder) > 0) {
	    			Message sndMsg = new Message();
	    			sndMsg.arg1 = 2;
	    			commonHandler.sendMessage(sndMsg);
	    		}						
			}
		}).start();
		
		// The adapter may not be set yet, because loading runs on the thread above;
		// setWordbookList restores the same position again once the list is filled.
		int cur_pos = myPref.getInt("selected_position", 0);
		mListView.setSelectionFromTop(cur_pos, 0);
	}

	/**
	 * Runs after the export finishes (message 1); the positive button opens FileExplorer and
	 * either button closes the alert.
	 */
	private void alertBackupCompleted() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("백업이 완료되었습니다. 다운로드함으로 이동할까요?")
		.setCancelable(true)
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(mContext, FileExplorer.class);
				startActivity(intent);
				dialog.dismiss();
			}
		})
		.setNegativeButton("아니요", new DialogInterface.OnClickListener() {        		
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();		
	}
	
/**
 * Only folder_container uses this listener; request code 13 tells onActivityResult that the result
 * is a folder choice from FolderView.
 */
private View.OnClickListener getOnClickListener() {
	return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = null;
				switch (v.getId()) {
				case R.id.folder_container:
					intent = new Intent(mContext, FolderView.class);
					startActivityForResult(intent, 13);
					break;			
				}		
			}
		};
	}
	
	private Handler commonHandler;      
	/**
	 * The option index passed to the click handler is the position in items, so reordering items
	 * means reordering the switch cases. After the menu opens, the first visible row is saved so
	 * the next rebuild scrolls back there.
	 */
	private void showWordbookMenu(View v, final WordInfo wordInfo, final int position) {

		CharSequence items[] = new CharSequence[] {"학습시작", "편집/연상이미지", 
				getString(R.string.lb_sound_down), getString(R.string.lb_sound_memo), 
				"중복단어제거", "백업",
				"나누기", "이름변경"
		};
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1, items);
			
		ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, Main2.THEME_ALERT);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(wordInfo.wordbook);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int option) {

				Intent intent = null;
				switch (option) {
				case 0:
					// 학습
					if (wordbookListAdapter.isCompleteStuey(position)) {
				        Toast.makeText(mContext, "모든 단어를 암기하였습니다. 암기상태를 변경 후 학습하세요.", Toast.LENGTH_SHORT).show();
						intent = new Intent(mContext, MemoList.class);
						intent.putExtra("wordbook", wordInfo.wordbook);
						intent.putExtra("KEY_EDIT_MODE", 1);
						startActivityForResult(intent, 10);
						return;
					}
					
					intent = new Intent(mContext, StartStudyActivity.class);
					intent.putExtra("KEY_START_WORDBOOK", wordInfo.wordbook);
					startActivity(intent);
					break;
				case 1:													
					// 편집
					intent = new Intent(mContext, MemoList.class);
					intent.putExtra("wordbook", wordInfo.wordbook);
					startActivityForResult(intent, 10);
					break;
				case 2:
					// 발음 다운
					alertDownSound(wordInfo.wordbook);
					break;
				case 3:
					// 연습장
					intent = new Intent(mContext, SoundMemoActivity.class);
					intent.putExtra("wordbook", wordInfo.wordbook);
					startActivity(intent);
					break;
				case 4:
					alertDelDupWord(wordInfo);
					break;
				case 5:
					alertInputFileName(wordInfo);	/* 백업 */
					break;
				case 6:
					// 나누기
					divideWordBook(wordInfo);
					break;
				case 7:
					// 이름 변경
					changeWordbookName(wordInfo);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();		
		
		// commit writes the position synchronously, so setWordbookList and init read the new value
		// on the next rebuild.
		int cur_pos = mListView.getFirstVisiblePosition();
    	editor.putInt("selected_position", cur_pos);
    	editor.commit();
	}
		
	/**
	 * Called on the worker thread; it fills the wordbookList field, which setWordbookList later
	 * reads on the main thread after message 2. It returns the number of books found.
	 */
	private int getWordbookList(String folderName) {				
		dbhelper.open();
		wordbookList = dbhelper.selectShowWordbookList(folderName);
		dbhelper.close();
		return wordbookList.size();
	}	
	
	/**
	 * Builds the adapter from the wordbookList field, so it must run only after getWordbookList
	 * has filled it. The folder label is taken from Main2.mSelectedFolder.
	 */
	private int setWordbookList(String selectedFolder) {
		setFolderInfo(Main2.mSelectedFolder);
		
        wordbookListAdapter = new WordbookListAdapter(mContext, R.layout.wordbooklistitem, wordbookList);
        mListView.setAdapter(wordbookListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				WordInfo wordInfo = wordbookListAdapter.getWordInfo(position);
				showWordbookMenu(v, wordInfo, position);
			}
		});
        
        int cur_pos = myPref.getInt("selected_position", 0);
        mListView.setSelectionFromTop(cur_pos, 0);

        if (wordbookList.size() < 1) {
        	Toast.makeText(mContext, "등록된 단어장이 없거나  단어장이 모두 감추어져 있습니다.", Toast.LENGTH_LONG).show();
        }
        
        return wordbookList.size();        
	}

	private void alertDownSound(String wordbook) {
		myHelper.alertSoundDown(wordbook, 0);
	}
	
	/**
	 * Asks for confirmation first; Ok passes the book name to delDupWord, which is what the dialog
	 * text describes: copies of this book's words in other books are removed.
	 */
	private void alertDelDupWord(WordInfo wordInfo) {
		final String wordbook = wordInfo.wordbook;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("중복단어 제거");
		builder.setMessage(wordbook + "에 있는 단어가 다른 단어장에도 있으면 다른 단어장에 있는 같은 단어를 제거합니다.\n제거하시겠습니까?");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delDupWord(wordbook);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	private void delDupWord(final String wordbook) {
		// Deletion runs only in the "com.vallador.wordtalk.pro" package or after the ad-free
		// purchase; any other user sees an upgrade prompt that can start the in-app purchase, and
		// the method returns.
		if (mContext.getPackageName().equals("com.vallador.wordtalk.pro") == false &&
			Main2.mIsPurchaseAdFree == false) {
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
			alertBuilder.setMessage("더 많은 스타일을 사용하기 위해서는 업그레드이가 필요합니다. 광고없이 모든 기능을 이용해보세요")
			.setCancelable(true)
			.setPositiveButton("지금 업그레이드", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startInApp();
				}
			})
			.setNegativeButton("나중에...", new DialogInterface.OnClickListener() {        		
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			AlertDialog alert = alertBuilder.create();
			alert.show();			
			
			return;
		}		
				
		// The dismiss listener calls refresh, so the list reloads only after the worker below
		// finishes the database work and dismisses the dialog.
		final ProgressDialog pDialog = ProgressDialog.show(mContext, "", "중복단어 제거 중...", true);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				refresh();
			}
		});
		
		new Thread(new Runnable() {					
			@Override
			public void run() {
				dbhelper.open();
				dbhelper.delDupWord(wordbook);
				dbhelper.close();

				pDialog.dismiss();
			}
		}).start();
	}
	
	private void startInApp() {
		((Main2)getActivity()).startInapp();
	}
			
	/**
	 * The name field starts with the book's own name, so pressing Ok straight away backs up to a
	 * file named after the book.
	 */
	private void alertInputFileName(final WordInfo wordInfo) {
		final EditText input = new EditText(mContext);
		input.setHint("파일이름 입력하세요.");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		input.setText(wordInfo.wordbook);
		builder.setTitle("백업 파일이름 입력");
		builder.setView(input);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				// The path is built from the download folder, the typed name and the backup
				// extension; for the name "verbs" it is DOWN_PATH + "/verbs." + the extension.
				// A blank name writes nothing.
				String fileName = Main2.DOWN_PATH + "/" + input.getText().toString() + "." + Main2.DEF_BACKUP_EXCEL_FILE_TYPE;
				if (input.getText().toString().trim().isEmpty()) {
					return;
				} else {
					exportWordbook(wordInfo, fileName);
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	private ProgressDialog progressDialog;	
	/**
	 * Checks, in order: an existing file with that name stops the export with a toast, then a null
	 * wordInfo stops it. The words are read on the calling thread in DBMaster.ORDER_INPUT_ASC
	 * order, and the database is closed before the worker writes the file.
	 */
	private void exportWordbook(final WordInfo wordInfo, final String fileName) {
		// 파일 이름 확인
		File exportFile = new File(fileName);
		if (exportFile.exists()) {
			Toast.makeText(mContext, "이미 같은 이름에 파일이 있습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (wordInfo == null) {
			Toast.makeText(mContext, "단어장 이름 가져오기 실패", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// DBMaster.isOpen is a static flag, so open is called only when no connection is already
		// marked open.
		if (DBMaster.isOpen == false) {
			dbhelper.open();
		}
		final ArrayList<WordInfo> wordList = dbhelper.getWordList(wordInfo.wordbook, DBMaster.ORDER_INPUT_ASC);			
		dbhelper.close();
		
		// Changes the title and message of the shared pd that init created; later uses of pd show
		// these new texts.
		pd.setTitle("단어장내보내기");
		pd.setMessage("잠시기다려주세요...");
		
		new Thread(new Runnable() {					
			@Override
			public void run() {
	    		Message sndMsg;

	    		// pd must be shown through message 0 on the main thread; message 1 then closes pd
	    		// and shows alertBackupCompleted.
	    		sndMsg = new Message();
	    		sndMsg.arg1 = 0;
	    		commonHandler.sendMessage(sndMsg);

	    		ExcelHelper xlhp = new ExcelHelper(mContext);
				xlhp.exportWordbook(wordList, fileName);					
				
				sndMsg = new Message();
	    		sndMsg.arg1 = 1;
	    		commonHandler.sendMessage(sndMsg);
			}
		}).start();
	}	

	/**
	 * Splitting happens in WordbookDivideActivity; request code 100 returns to onActivityResult,
	 * which refreshes the list.
	 */
	private void divideWordBook(WordInfo wordInfo) {
		Intent intent = new Intent(mContext, WordbookDivideActivity.class);
		intent.putExtra("wordbook", wordInfo.wordbook);
		startActivityForResult(intent, 100);
	}

	/**
	 * The field is single-line and starts with the current name. Select-all-on-focus means typing
	 * replaces the old name.
	 */
	private void changeWordbookName(final WordInfo wordInfo) {
		
		final EditText input = new EditText(mContext);
		input.setSingleLine(true);
		input.setHint("새 단어장명을 입력하세요.");
		input.setText(wordInfo.wordbook);
		input.setSelectAllOnFocus(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("단어장 이름바꾸기");
		builder.setMessage("단어장 : " + wordInfo.wordbook);
		builder.setView(input);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				String input_wordbook = input.getText().toString();
				// An empty name or the current name does nothing. A name containing a double or
				// single quote is refused with a toast.
				if (input_wordbook.equals("") || input_wordbook == null) {
					return;
				} else if (input_wordbook.equals(wordInfo.wordbook)) {
					return;
				} else if (input_wordbook.indexOf("\"") >= 0 || input_wordbook.indexOf("'") >= 0) {
					Toast.makeText(mContext, "특수문자는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (DBMaster.isOpen == false) {
					dbhelper.open();
				}
				
				// Renaming only goes ahead when no book has the new name. On success the list is
				// refreshed and the keyboard forced open below is toggled shut; a duplicate name
				// only shows a toast.
				if (dbhelper.existWordbook(input_wordbook) == false) {
					dbhelper.changeWordbookName(wordInfo.wordbook, input_wordbook);
					refresh();
					InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				} else {
					Toast.makeText(mContext, "이미 같은 이름에 단어장이 있습니다.", Toast.LENGTH_SHORT).show();					
				}

				// Closes only when the flag says the connection is open, whichever branch ran
				// above.
				if (DBMaster.isOpen == true) {
					dbhelper.close();
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
		// Focus and a forced keyboard let the user type at once; the keyboard stays up until
		// toggled, as happens after a successful rename.
		input.requestFocus();
    	InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);		
	}	

    private void setFolderInfo(String selectedFolderName) {
    	TextView tv_selectFolderName = (TextView)mRoot.findViewById(R.id.tv_folderName);
    	tv_selectFolderName.setText(selectedFolderName);
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	refresh();
    	switch (requestCode) {
		case 13:
			if (intent != null) {
				String selectedFolder = intent.getStringExtra("select_folder_name");
				if (selectedFolder != null) {
					Main2.mSelectedFolder = selectedFolder;
					if (Main2.editor != null) {
						Main2.editor.putString("selected_folder", Main2.mSelectedFolder);
						Main2.editor.commit();						
					}
				}
			}
			break;
    	}
    }    
}
