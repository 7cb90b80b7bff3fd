/*
 * Shows a single-word editor that either loads a stored entry by row id for editing or starts a
 * new entry, optionally prefilled from intent extras with a word, phonetic, meaning and memo.
 * onCreate runs init to bind views, open both preference stores and create the DBMaster, then
 * picks a mode from the work_mode extra. Saving reads the fields, records the wordbook name as
 * last_insert_wordbook, and calls insertWord or updateWord depending on isUpdate; a result of 1
 * returns RESULT_OK and closes the screen. The wordbook picker, web dictionary and image search
 * are all reached through the shared onClick handler.
 */
package com.vallador.wordtalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Memo extends AppCompatActivity implements OnClickListener {

    private String TAG = "Memo";

    private SharedPreferences myPref;    
	private SharedPreferences appPref; //app info	
	/**
	 * Static, so it is shared by every instance of this screen; init replaces it on each creation,
	 * and onDestroy closes it only while DBMaster.isOpen is set.
	 */
	private static DBMaster dbhelper;
	/**
	 * Holds the loaded row in update mode, which saveMemo edits in place and passes to updateWord;
	 * the image search may instead create one holding only the word.
	 */
	private WordInfo wordInfo;
    
    EditText et_word_memo, et_wordbook;
    EditText et_title;
    EditText et_content;
    TextView tv_phonetic;    
    Button btn_save, btn_more;
    CheckBox cbx_move;
    
    /**
     * These values are matched against the work_mode extra in onCreate; any other value leaves the
     * defaults that init set.
     */
    public static final String WORK_MODE_UPATE = "update";
    public static final String WORK_MODE_INSERT = "insert";
    public static final String WORK_MODE_INSERT_WORD_FROM_DIC = "insert_word_from_dic";
    public static final String KEY_WORK_MODE = "work_mode";
        
    /**
     * Request code passed to startActivityForResult for the image search and matched again in
     * onActivityResult.
     */
    private final int MENU_PHOTO_SEARCH = 4;
    private final int MENU_CROP_FROM_CAMERA = 5;
    
    private boolean isUpdate = false;
    
    /**
     * The wordbook the entry started in, compared with the edited wordbook field at save time to
     * decide between moving and copying.
     */
    private String currentWordbook = null;
    private String updateRowId = "-1";
    private String mResult = null;
    	
    Context context;
	public static Editor editor;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	        
	    setContentView(R.layout.memo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        init();

		// Whenever extras exist, the work_mode extra must be present, because equals is called on
		// it directly.
		Bundle bundle = getIntent().getExtras();
		if ( bundle != null ) {
		    String workMode = bundle.getString(KEY_WORK_MODE);
		    
		    if(workMode.equals(WORK_MODE_UPATE)){
		        updateRowId = bundle.getString("row_id");
		        isUpdate = true;
		        loadMemo(updateRowId);
		    }else if(workMode.equals(WORK_MODE_INSERT)){
		        // A stored last_insert_wordbook wins over the insert_wordbook extra; the extra is
		        // used only when nothing has been saved under that key yet.
		        currentWordbook = appPref.getString("last_insert_wordbook", bundle.getString("insert_wordbook"));
	            et_wordbook.setText(currentWordbook);
	            isUpdate = false;
		        
		    }else if(workMode.equals(WORK_MODE_INSERT_WORD_FROM_DIC)){
	            currentWordbook = appPref.getString("last_insert_wordbook", bundle.getString("insert_wordbook"));
	            et_wordbook.setText(currentWordbook);
	            et_title.setText( bundle.getString("word") );
	            String text = bundle.getString("phonetic");
	            // Brackets are added only for display, and saveMemo strips them again before
	            // storing.
	            if(text != null && !text.equals("")){
	                tv_phonetic.setText("[" + text + "]");
	            }
	            et_content.setText( bundle.getString("mean") );
	            et_word_memo.setText( bundle.getString("memo") );
	            
	            isUpdate = false;
	        }
        }	    
	}	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The up arrow closes the screen, and the item is still passed on to the superclass.
	        case android.R.id.home:
	            finish();	  
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Opens the database, fetches the row and fills every field; currentWordbook is set from the
	 * row so a later save can tell whether the wordbook was changed.
	 */
	private void loadMemo(String updateRowId) {
	    dbhelper.open();
		wordInfo = dbhelper.getWord(updateRowId);
		
		currentWordbook = wordInfo.wordbook;
		et_wordbook.setText(currentWordbook);
		
		et_title.setText(wordInfo.word);
		et_content.setText(wordInfo.mean);
		et_word_memo.setText(wordInfo.memo);
				
		String text = wordInfo.phonetic;
		if(text != null && !text.equals("")){
		    tv_phonetic.setText("[" + wordInfo.phonetic + "]");
		}
		
		setWordImage( wordInfo.word );
		
	}
	
	ImageView mIv_wordImage;    
    ProgressBar mSpinner;
    private void setWordImage(String word){		
		
	
		// The picture is looked up by word name alone, so the word "apple" maps to
		// NO_MEDIA_PATH/apple.png.
		File file = new File(Main2.NO_MEDIA_PATH + "/" + word + ".png");
		Log.d(TAG, "setwordImage : " + file.exists() + "/" + file.getAbsolutePath());
		if(file.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			mIv_wordImage.setImageBitmap(bitmap);

		}else{
			// 기본이미지
			mIv_wordImage.setImageResource(R.drawable.ic_add_pic_large);		
		}

	}    
    
	
    	
	private void saveMemo(){
		dbhelper.open();
	    	
    	String wordbook = et_wordbook.getText().toString();
    	String title = et_title.getText().toString();
    	String phonetic = tv_phonetic.getText().toString();
    	String mean = et_content.getText().toString();
    	String memo = et_word_memo.getText().toString();

    	// The wordbook name is written as the next default before the empty checks below run, so
    	// it is recorded even when the save is then rejected.
    	editor.putString("last_insert_wordbook", wordbook);
    	editor.commit();

    	// Removes the display brackets, so "[abc]" becomes "abc".
    	phonetic = phonetic.replaceAll("\\[", "");
    	phonetic = phonetic.replaceAll("\\]", "");

		if(wordbook.equals("")){
			Toast.makeText(context, "단어장명을 입력하세요", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(title.equals("")){
			Toast.makeText(context, "단어을 입력하세요", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		int result = 0;
		
		// 기존 단어장에서 다른 단어장으로 저장하는 경우 옵션에 따라 이동 or 복사한다
		
		    
		if(isUpdate){
		    
		    // With a changed wordbook and the checkbox ticked, a new row is inserted into the new
		    // wordbook with the loaded phonetic, and the loaded row keeps its original wordbook while
		    // its text is updated; otherwise the loaded row itself is moved by setting its
		    // wordbook.
		    if(!wordbook.equals(currentWordbook) && cbx_move.isChecked()){
		    	
		        WordInfo copy = new WordInfo(wordbook, title, mean, "N", "0", this.wordInfo.phonetic, memo);
		        dbhelper.insertWord( copy );		                        
                this.wordInfo.wordbook = currentWordbook;
		    }else{
		        this.wordInfo.wordbook = wordbook;
		    }
		    
		    // The phonetic field is not copied here, so an update keeps the phonetic value that
		    // was loaded.
		    this.wordInfo.word = title;
		    this.wordInfo.mean = mean;
		    this.wordInfo.memo = memo;
		    result = dbhelper.updateWord(this.wordInfo);
		}else{		    
		    		    
		    // New entries are inserted with "N" and "0" as fixed initial values and the stripped
		    // phonetic.
		    wordInfo = new WordInfo(wordbook, title, mean, "N", "0", phonetic, memo);		    
		    result = dbhelper.insertWord(this.wordInfo);
		}
	    	
        // Only a result of exactly 1 counts as success; any other value keeps the screen open so
        // the user can retry.
        if(result == 1){
            Toast.makeText(context, "저장되었습니다.", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK, getIntent());        
            finish();
        }else{
            Toast.makeText(context, "저장시 문제가 발생하였습니다. 잠시 후 다시 시도하세요", Toast.LENGTH_SHORT).show();
        }		
	}
	
	
	
	/**
	 * Offers every wordbook from the database in a single-choice dialog, with an extra first slot
	 * for a new wordbook.
	 */
	private void selectWordbook(){
		dbhelper.open();
    	final ArrayList<WordInfo> wordInfos = dbhelper.selectWordbookList();
    	final String[] wordbookNames = new String[wordInfos.size()+1];
		
    	// With no wordbooks the method stops here with a toast, and no dialog is shown.
    	if(wordInfos.size() < 1){
			Toast.makeText(context, "등록된 단어장이 없습니다.", Toast.LENGTH_SHORT).show();
			return;			
    	}else{
    		// Index 0 is the new-wordbook entry, so names are shifted by one; with wordbooks A and
    		// B the list is [new, A, B], and picking index 2 maps back to wordInfos.get(1), which
    		// is B.
    		wordbookNames[0] = "새 단어장";
    		for(int i = 0; i < wordInfos.size(); i++){
    			wordbookNames[i+1] = wordInfos.get(i).wordbook;
    		}
    	}
		

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("단어장선택");		
	    builder.setSingleChoiceItems(wordbookNames, 0,
	    		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        if(which == 0){
				        	// Choosing the new-wordbook entry clears the field so the user can
				        	// type a name.
				        	et_wordbook.setText("");
				        }else{
				    	    et_wordbook.setText(wordInfos.get(which-1).wordbook);				        	
				        }
		                dialog.dismiss();
					}
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show();		
		    	
	}
    
    
	/**
	 * Needs a word from either a loaded entry or the title field; for a new entry it creates, on
	 * each search, a WordInfo holding just the word typed now, which onActivityResult later uses
	 * to reload the picture.
	 */
	private void startWordImageSearchActivity(){
		
		if(!isUpdate && et_title.getText().toString().trim().equals("")){
			Toast.makeText(context, "검색할 단어를 먼저 입력하세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!isUpdate){
			wordInfo = new WordInfo();
			wordInfo.word = et_title.getText().toString();
		}
		
	    Intent intent = new Intent(this, SelectImageActivity.class);
	    // When an entry is loaded, its stored word is searched, not any edited text in the title
	    // field.
	    intent.putExtra("com.vallador.wordtalk.KEY_WORD", wordInfo.word);
	    startActivityForResult(intent, MENU_PHOTO_SEARCH);
	}
	
    
	/**
	 * Opens the web dictionary for the current title text, or shows a toast when the field is
	 * empty.
	 */
	private void startWebDic(){
		String word = et_title.getText().toString();
		if(word != null && !word.equals("")){
			Intent intent = new Intent(context, WebDic.class);
			intent.putExtra("search_word", word);
			startActivity(intent);
		}else{
			Toast.makeText(context, "단어를 입력하세요.", Toast.LENGTH_SHORT).show();			
		}
		
	}
		
	
	/**
	 * Shared handler for the save, example, image and wordbook-picker views that init registers.
	 */
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.btn_save:
	        saveMemo();
	        break;
	    case R.id.btn_example:
	        startWebDic();
	        break;
	    case R.id.iv_wordImage: 
	    	startWordImageSearchActivity();
	    	break;
	    case R.id.btn_more:
	    	selectWordbook();
	        break;
	    default:
	        break;  
	    }
	}
	

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dbhelper != null && DBMaster.isOpen){
            dbhelper.close();
        }
    }
    
    /**
     * Must run after setContentView, since every findViewById here depends on the inflated layout.
     */
    private void init(){
		context = this;
		setTitle("단어편집");
		
		myPref = PreferenceManager.getDefaultSharedPreferences(context);
		appPref = getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE); //앱 정보저장
		editor = appPref.edit(); // 편집하기
		
		// 앱 실행동안 화면 On 유지 설정
		if(myPref.getBoolean("key_screen_on", true)){//key_screen_on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}    
		
	    dbhelper = new DBMaster(this);	

		et_wordbook = (EditText) findViewById(R.id.et_wordbook);
		et_title = (EditText) findViewById(R.id.et_title);
		tv_phonetic = (TextView) findViewById(R.id.tv_phonetic);
		et_content = (EditText) findViewById(R.id.et_content);
		et_word_memo = (EditText) findViewById(R.id.et_word_memo);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_more = (Button)findViewById(R.id.btn_more);
		cbx_move = (CheckBox) findViewById(R.id.cbx_move);
		
		mIv_wordImage = (ImageView) findViewById(R.id.iv_wordImage);	    
	    mSpinner = (ProgressBar)findViewById(R.id.progressbar);        
		
		// Prefills the last used wordbook, or an empty string when none has been saved; onCreate
		// may then overwrite it per mode.
		currentWordbook = appPref.getString("last_insert_wordbook", "");
		et_wordbook.setText(currentWordbook);
		
        
        // The phonetic text uses a font bundled in the app's assets.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/lsansuni.ttf");
        tv_phonetic.setTypeface(type);        
        
		btn_save.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		mIv_wordImage.setOnClickListener(this);
		
		et_content.setSelected(true);

		
		Button btn_example = (Button) findViewById(R.id.btn_example);
		btn_example.setOnClickListener(this);
		
		et_content.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:					
					break;
				}
								
				// Returning false lets the EditText keep its normal touch handling.
				return false;
			}
		});
		
        et_word_memo.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// The memo grows to unlimited lines once focused, and nothing shrinks it again
					// when focus leaves.
					et_word_memo.setMaxLines(Integer.MAX_VALUE);
				}
			}
        });

        
        cbx_move.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    // The label follows the checkbox, and saveMemo reads the checked state to choose
			    // between copy and move.
			    if(isChecked){
			      //이동에 체크되면 "복사"
			    	cbx_move.setText("단어복사");
			    }else{
			      //기본값인 "이동"으로 나옴
			    	cbx_move.setText("단어이동");
			    }				
			}
        });        
    }    
	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);

	    Log.d(TAG,"onActivityResult " + requestCode + "/" + resultCode);
	    
	    // Only the image search result is handled; on success the picture is reloaded using the
	    // word stored in wordInfo.
	    switch (requestCode) 
	{
	        case MENU_PHOTO_SEARCH:
	            if(resultCode == RESULT_OK){	            	
	                
	            	setWordImage(wordInfo.word);
	            }
	            
	        }
	    
	}
    
   private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		
		// Returns true only for the fully mounted state; read-only or removed storage gives false.
		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    
    
}
