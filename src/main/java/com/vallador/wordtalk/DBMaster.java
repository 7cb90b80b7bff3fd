/*
 * Stores vocabulary in one SQLite database with two tables: "wordbook", with one row per word
 * tagged by book name, and "history", with one row per study event carrying a time, a day string
 * and a status code. Callers build the object with a Context, call open() before anything else,
 * and call close() when done; every other method reads the db field that open() sets, so calling
 * one before open() throws a NullPointerException. Book listings run one grouped query and walk
 * the cursor twice, so that the four books whose names match string resources come first and all
 * other books follow. Writes use ContentValues inserts and updates, or raw INSERT ... SELECT
 * statements that copy rows between books or from history into a book. The nested helper creates
 * both tables and adds columns on upgrade.
 */
package com.vallador.wordtalk;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class DBMaster
{
	/**
	 * History-table column names. They hold the same text as the KEY_ constants, so the two sets
	 * are interchangeable, and several history queries below mix them.
	 */
	public static final String T2_KEY_ID           		  = "_id";
    public static final String T2_KEY_WORDBOOK            = "wordbook";
    public static final String T2_KEY_WORD                = "word";
    public static final String T2_KEY_MEAN                = "mean";
    public static final String T2_KEY_CHECK_YN            = "check_yn";
    public static final String T2_KEY_COL01               = "col01";
    public static final String T2_KEY_COL02               = "col02";
    public static final String T2_KEY_COL03               = "col03";
    public static final String T2_KEY_COL04               = "col04";
    public static final String T2_KEY_COL05               = "col05";
    
    public static final String T2_KEY_STUDY_DATE          = "study_date";
	public static final String T2_KEY_STUDY_DAY           = "study_day";
	public static final String T2_KEY_GBN                 = "gbn";
	
	public static final String KEY_ID           		  = "_id";
    public static final String KEY_WORDBOOK           	  = "wordbook";
    public static final String KEY_WORD                   = "word";
    public static final String KEY_MEAN                   = "mean";
    public static final String KEY_CHECK_YN               = "check_yn";
    /**
     * Going by what the methods store, col01 holds phonetic text, col02 a memo, col03 a
     * "true"/"false" show flag and col04 a folder name. col05 to col07 are only created by
     * onUpgrade and copied by meargeWordbook.
     */
    public static final String KEY_COL01                  = "col01";
    public static final String KEY_COL02                  = "col02";
    public static final String KEY_COL03                  = "col03";
    public static final String KEY_COL04                  = "col04";
    public static final String KEY_COL05                  = "col05";
    public static final String KEY_COL06                  = "col06";
    public static final String KEY_COL07                  = "col07";
    
    /**
     * Order tokens compared with equals, so callers must pass these exact strings.
     * getWordList(String,String) maps all five of them, while selectWordbookA maps only
     * ORDER_RANDOM.
     */
    public static final String ORDER_RANDOM               = "random";
    public static final String ORDER_INPUT_ASC            = "INPUT_ASC";
    public static final String ORDER_INPUT_DESC           = "INPUT_DESC";
    public static final String ORDER_ALPHABET_ASC         = "ALPHATBET_ASC";
    public static final String ORDER_ALPHABET_DESC        = "ALPHATBET_DESC";

    private static final String TBL01                     = "wordbook";
    private static final String TBL02                     = "history";
    
    /**
     * Projection for every full-row query. Entries 1 to 11 also name the columns in CREATE_TBL01,
     * which adds the key column itself.
     */
    private static final String[] TBL01_COL = {
            KEY_ID, KEY_WORDBOOK, KEY_WORD, KEY_MEAN, KEY_CHECK_YN, KEY_COL01,
            KEY_COL02, KEY_COL03, KEY_COL04, KEY_COL05, KEY_COL06, KEY_COL07 };
    
    /**
     * Only CREATE_TBL02 reads this array. Its order differs from TBL01_COL: study_date, study_day
     * and gbn sit at indexes 7 to 9, and col03 to col05 at 10 to 12.
     */
    private static final String[] TBL02_COL = {
    	T2_KEY_ID, KEY_WORDBOOK, KEY_WORD, KEY_MEAN, KEY_CHECK_YN, KEY_COL01,
        KEY_COL02, T2_KEY_STUDY_DATE, T2_KEY_STUDY_DAY, T2_KEY_GBN,
        KEY_COL03, KEY_COL04, KEY_COL05 };
    
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs. onUpgrade
     * only acts for old versions 1 and 2 and for a target of 4.
     */
    private static final int DB_VERSION					  = 4;
    private static final String DB_NAME                   = "wordtalk.db";
    private static final String TAG                       = "DBMaster";
    /**
     * Static, so every DBMaster instance shares it. open(), close() and the helper's onOpen all
     * write it.
     */
    public static boolean isOpen = false;

    private SQLiteDatabase db;
    private myDBHelper dbHelper;
    
	private SharedPreferences myPref;
    private Context context;
    /**
     * Only builds the helper and reads the default preferences. No database file is opened until
     * open() runs.
     */
    public DBMaster(Context context)
    {
    	this.context = context;
        this.dbHelper = new myDBHelper(context, DB_NAME, null, DB_VERSION);
        myPref = PreferenceManager.getDefaultSharedPreferences(context);                        		    
    }

    /**
     * Both helper calls trigger myDBHelper.onOpen, which sets isOpen to true. In the fallback
     * branch, the assignment after getReadableDatabase runs last, so isOpen ends false even though
     * db now holds a usable handle.
     */
    public void open() throws SQLiteException
    {    	    	
    	try {
    		db = dbHelper.getWritableDatabase();
    		isOpen = true;
    	}catch (SQLiteException ex) {
    	    db = dbHelper.getReadableDatabase();
    	    isOpen = false;
    	}
    }

    /**
     * db keeps the closed handle rather than being nulled, so open() must run again before any
     * other method is used.
     */
    public void close()
    {
    	if (db != null) {
    		db.close();
    	}
    	isOpen = false;
    }
    
    /**
     * Grouping on wordbook, col03 and col04 returns one entry per distinct combination, so a book
     * whose rows sit in two folders yields two entries. count(wordbook) counts the rows of the
     * group and the sum counts rows checked 'Y'. For example, a group of 10 rows with 3 checked
     * gives word "10" and mean "3".
     */
    public ArrayList<WordInfo> selectWordbookList()
    {    	
    	Cursor c;    	    	    	    	    	    	
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
    	
    	String[] str;    	
	    str = new String[5];
	    str[0] = KEY_WORDBOOK;
	    str[1] = "count(wordbook)";
	    str[2] = "sum(case when check_yn = 'Y' then 1 else 0 end)";
	    str[3] = KEY_COL03;
	    str[4] = KEY_COL04;
	    
	    String where = null;
	    String groupBy = "wordbook,col03,col04";
	    	    
	    c = this.db.query(TBL01, str, where, null, groupBy, null, null);
	    
	    /* 조회된 데이터 Cursor 적용 */	    	  
	    
	    String wordbook;
	    int word;
	    int mean;
	    String col03;
	    String col04;  	    
	    
   	    // The first pass keeps only the four books named by string resources, so they lead the
   	    // result in cursor order. getString is called for all four names on every row.
   	    for (int j=0; j<c.getCount(); j++) {    	    		    	    	
   	    	c.moveToPosition(j);                
   	    	wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
   	    	// These positional indexes follow the order of the str projection above, so reordering
   	    	// str changes which value lands in which field.
   	    	word = c.getInt(1);
   	    	mean = c.getInt(2);
   	    	col03 = c.getString(3);
   	    	col04 = c.getString(4);
   	    	
   	    	if (wordbook.equals(context.getString(R.string.impo_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.diff_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.ox_wordbook))  ||
   	    			wordbook.equals(context.getString(R.string.search_wordbook))){
   	    	
		   	    	WordInfo info = new WordInfo();
		   	    	info.wordbook = wordbook;
		   	    	info.word = String.valueOf(word);
		   	    	info.mean = String.valueOf(mean);
		   	    	info.user = col03;
		   	    	// Replaces a null folder with the fixed label, so folderName is never null. An
		   	    	// empty-string folder is kept as it is.
		   	    	if (col04 == null) 
		   	    		col04 = "미지정";   	    	
		   	    	info.folderName = col04;
		   	    	
		   	    	al.add(info);
   	    		}
		}
   	    // The second pass walks the same rows with the test negated, so each group is added
   	    // exactly once and all other books follow the special ones.
   	    for (int j=0; j<c.getCount(); j++) {    	    		    	    	
   	    	c.moveToPosition(j);                
   	    	wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
   	    	word = c.getInt(1);
   	    	mean = c.getInt(2);
   	    	col03 = c.getString(3);
   	    	col04 = c.getString(4);
   	    	
   	    	if (!(wordbook.equals(context.getString(R.string.impo_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.diff_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.ox_wordbook))  ||
   	    			wordbook.equals(context.getString(R.string.search_wordbook)))){
   	    	    		   	    	
		   	    	WordInfo info = new WordInfo();
		   	    	info.wordbook = wordbook;
		   	    	info.word = String.valueOf(word);
		   	    	info.mean = String.valueOf(mean);
		   	    	info.user = col03;
		   	    	
	    	    	if (col04 == null) 
	    	    		col04 = "미지정";   	    	
		   	    	info.folderName = col04;
		   	    	
		   	    	al.add(info);		   	    	
   	    		}
		}
   	    
   	    c.close();	    
                 
	    return al;
    }

    /**
     * Runs the same grouped query as selectWordbookList but returns only the names, special books
     * first. Because grouping includes col03 and col04, a book split across two folders appears
     * twice in the list.
     */
    public ArrayList<String> getWordbookList()
    {    	
    	Cursor c;    	    	    	    	    	    	
    	ArrayList<String> al = new ArrayList<String>();
    	
    	String[] str;    	
	    str = new String[5];
	    str[0] = KEY_WORDBOOK;
	    str[1] = "count(wordbook)";
	    str[2] = "sum(case when check_yn = 'Y' then 1 else 0 end)";
	    str[3] = KEY_COL03;
	    str[4] = KEY_COL04;
	    
	    String where = null;
	    String groupBy = "wordbook,col03,col04";
	    	    
	    c = this.db.query(TBL01, str, where, null, groupBy, null, null);
	    
	    /* 조회된 데이터 Cursor 적용 */	    	  
	    String wordbook;
	    
   	    for (int j=0; j<c.getCount(); j++) {    	    		    	    	
   	    	c.moveToPosition(j);                
   	    	wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));

   	    	if (wordbook.equals(context.getString(R.string.impo_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.diff_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.ox_wordbook))  ||
   	    			wordbook.equals(context.getString(R.string.search_wordbook))){
   	    	
   	    		al.add(wordbook);
   	    		}
		}
   	    for (int j=0; j<c.getCount(); j++) {    	    		    	    	
   	    	c.moveToPosition(j);                
   	    	wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));

   	    	if (!(wordbook.equals(context.getString(R.string.impo_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.diff_wordbook)) ||
   	    			wordbook.equals(context.getString(R.string.ox_wordbook))  ||
   	    			wordbook.equals(context.getString(R.string.search_wordbook)))){
   	    	
   	    		al.add(wordbook);
   	    		}
		}
   	    
   	    c.close();	    
                 
	    return al;
    }

    /**
     * Has no ORDER BY, so the name returned is whichever group SQLite yields first, without giving
     * the special books priority. Returns null when the table is empty.
     */
    public String getFirstWordbook()
    {    	
    	Cursor c;    	    	    	    	    	    	

    	
    	String[] str;    	
	    str = new String[5];
	    str[0] = KEY_WORDBOOK;
	    str[1] = "count(wordbook)";
	    str[2] = "sum(case when check_yn = 'Y' then 1 else 0 end)";
	    str[3] = KEY_COL03;
	    str[4] = KEY_COL04;
	    
	    String where = null;
	    String groupBy = "wordbook,col03,col04";
	    	    
	    c = this.db.query(TBL01, str, where, null, groupBy, null, null);
	    
	    /* 조회된 데이터 Cursor 적용 */	    	  
	    String wordbook = null;
	   		   	    
   	    if (c.getCount() > 0) {
   	    		    	    	
   	    	c.moveToPosition(0);                
   	    	wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
   	    }
   	    
   	    c.close();	    		                 
	    return wordbook;
    }
    
    /**
     * Groups rows by folder and counts distinct book names in each. For example, a folder holding
     * books A and B across 30 rows gives a count of 2. The NULL-folder group becomes the fixed
     * unassigned label.
     */
    public ArrayList<WordInfo> getFolderkList()
    {    	
    	Cursor c;    	    	    	    	    	    	

    	String[] str;    	
	    str = new String[2];
	    str[0] = KEY_COL04;
	    str[1] = "count( distinct wordbook)";
	    
	    String where = null;
	    String groupBy = KEY_COL04;
	    	    
	    c = this.db.query(TBL01, str, where, null, groupBy, null, null);
	    
	    /* 조회된 데이터 Cursor 적용 */	    	  
	    ArrayList<WordInfo> al = new ArrayList<WordInfo>();
	    // This leading entry uses the label that selectShowWordbookList treats as "no folder
	    // filter". It is added even when the table is empty, so the list always has at least one
	    // element.
	    WordInfo info = new WordInfo("전체", null, null, null, null);
	    al.add(info);
	    
	    String folderName;
	    int wordbookCnt;
   	    for (int j=0; j<c.getCount(); j++) {    	    
   	    		    	    	
   	    	c.moveToPosition(j);                
   	    	folderName = c.getString(c.getColumnIndex(KEY_COL04));
   	    	if (folderName == null)
   	    		folderName = "미지정";
   	    	wordbookCnt = c.getInt(1);
   	    	info = new WordInfo(folderName, String.valueOf(wordbookCnt), null, null, null);
   	    
   	    	al.add(info);
		}
   	    
   	    c.close();	    
                 
	    return al;
    }

   /**
    * Writes the folder onto every row of the book, since the folder is stored per row. Returns
    * false when the book has no rows.
    */
   public boolean setFolderName(String wordbook, String folder) {
		ContentValues val = null;
		
		val = new ContentValues();
		val.put(T2_KEY_COL04, folder);
		
		String whereArgs[] = { wordbook };
		int ret = this.db.update(TBL01, val, T2_KEY_WORDBOOK+"= ? ", whereArgs);
		
		if(ret > 0)
		      return true;	  
		else
			return false;
	}
    
    /**
     * Lists books for display. Special books always come first and ignore folderName; other books
     * are kept when folderName is null or the no-filter label, or when it equals the book's
     * folder. Every entry gets "0" as its fifth constructor argument.
     */
    public ArrayList<WordInfo> selectShowWordbookList(String folderName)
    {    	
    	Cursor c;    	    	    	    	    	    	
    	
    	String table = TBL01;
	    String[] columns = new String[4];
	    columns[0] = KEY_WORDBOOK;
	    columns[1] = "count(wordbook)";
	    columns[2] = "sum(case when check_yn = 'Y' then 1 else 0 end)";
	    columns[3] = KEY_COL04;	    
    	     
    	// ifnull makes a NULL flag count as shown, so rows written by insertSite or
    	// divideWordbook, which leave col03 unset, are still listed; only other values such as
    	// "false" hide a row.
    	String selection = "ifnull(col03,'true') = 'true'";
    	String[] selectionArgs = null;   	
    	String groupby = KEY_WORDBOOK;    	
    	String orderby = null;
	    	    
    	// Grouping is by wordbook alone, so col04 is a bare column and SQLite takes its value from
    	// one row of each group. A book spread over two folders is therefore matched by only one
    	// of them.
    	c = this.db.query(table, columns, selection, selectionArgs, groupby, null, orderby);
	    
	    /* 조회된 데이터 Cursor 적용 */	    	  
	    
	    String wordbook;
	    int word;
	    int mean;
	    String folder;
	     	    
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();    	
    	
   	    for (int j=0; j<c.getCount(); j++) {    	    		    	    	
   	    	c.moveToPosition(j);                
   	    	wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
   	    	word = c.getInt(1);
   	    	mean = c.getInt(2);   	    	
   			   	    	
		   	if (wordbook.equals(context.getString(R.string.impo_wordbook)) ||
			    wordbook.equals(context.getString(R.string.diff_wordbook)) ||
			    wordbook.equals(context.getString(R.string.ox_wordbook))  ||
			    wordbook.equals(context.getString(R.string.search_wordbook))){
			   	    	
		   		al.add(new WordInfo(wordbook, String.valueOf(word), String.valueOf(mean), null, "0"));
			}
		}
                 
    	for (int j=0; j<c.getCount(); j++) {    	    		    	    	
    	    c.moveToPosition(j);                
    	    wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
    	    word = c.getInt(1);
    	    mean = c.getInt(2);
    		folder = c.getString(3);
    		
    		// Here an empty string is treated as unassigned too, unlike selectWordbookList, which
    		// maps only null. Passing the unassigned label as folderName therefore selects books
    		// with either value.
    		if (folder == null || folder.equals("")) {
    			folder = "미지정";
    		}
    		   	    	
   		   	if (!(wordbook.equals(context.getString(R.string.impo_wordbook)) ||
		   		    wordbook.equals(context.getString(R.string.diff_wordbook)) ||
		   		    wordbook.equals(context.getString(R.string.ox_wordbook))  ||
		   		    wordbook.equals(context.getString(R.string.search_wordbook)))){
		   	    	
		   	     if (folderName == null || folderName.equals("전체")) {
		   	    	 al.add(new WordInfo(wordbook, String.valueOf(word), String.valueOf(mean), null, "0"));
		   	     } else {
		   	    	 if (folder.equals(folderName)) 
		   	    		 al.add(new WordInfo(wordbook, String.valueOf(word), String.valueOf(mean), null, "0"));
		   	     }
		   	}
	    }       
   	    
   	    c.close();	
	    return al;
    }

   /**
    * Splits the input into numbered books of size words each, named name + "[kk]". For example,
    * size 2 and 5 words give [01], [01], [02], [02], [03]. A size below 1 skips numbering and
    * delegates to regWordbook.
    */
   public int regDefalultWordbook (ArrayList<WordInfo> al, int size, Handler mHandler) {
  	  
 	  if (size < 1)
 		  return regWordbook(al, mHandler);
 		  
 	  ContentValues val = null;
 	  Bundle bundle = new Bundle();
   	  int j =0;
   	  int n =0;
   	  int k =1;
   	  int cnt = 0;
   	
   	  while (j < al.size()) {
   		   WordInfo info = al.get(j);
   		   
   		   n = n + 1;	
   		   
   		   // Always true at this point, because sizes below 1 returned above. n counts words
   		   // within the current part and resets to 1 when a new part starts.
   		   if (size > 0) {
	   		   if (n > size) {
	   			   k=k+1;
	   			   n=1;
	   		   }
   		   }
   		   val = new ContentValues();
           // The two-digit pad only sets a minimum width, so part 100 would be written as [100].
           val.put(KEY_WORDBOOK, info.wordbook+"["+ String.format("%02d", k)+"]");
           val.put(KEY_WORD, info.word);
           val.put(KEY_MEAN, info.mean);
           val.put(KEY_CHECK_YN, info.check_yn);
           val.put(KEY_COL01, info.phonetic);
           val.put(KEY_COL02, info.memo);
           // Marks the new book as shown, so selectShowWordbookList lists it.
           val.put(KEY_COL03, "true");
           this.db.insert(TBL01, null, val);  
           
 		  // One message per inserted word, with arg1 = 9. The bundle carries the word and the
 		  // position j+1 of al.size(), both as numbers and as "3/50"-style text.
 		  Message msg = new Message();
 		  msg.arg1 = 9;
 		  bundle.putString("word", info.word);
 		  bundle.putInt("progress_max", al.size());
 		  bundle.putInt("progress_cur", j+1); 
 		  bundle.putString("progress", (j+1)+"/"+al.size());
 		  msg.setData(bundle);
 		  mHandler.sendMessage(msg); 
           
           // The result of insert is not checked, so the returned count always equals al.size().
           cnt++;
           j++;
   	  }
   	  return cnt;
    }
    
  /**
   * Same insert and progress loop as regDefalultWordbook, but every row keeps info.wordbook
   * unchanged.
   */
  public int regWordbook (ArrayList<WordInfo> al, Handler mHandler) {
	  
	  ContentValues val = null;
	  Bundle bundle = new Bundle();
	  int j =0;
	  int cnt = 0;
	
	  while (j < al.size()) {
		   WordInfo info = al.get(j);
  		   val = new ContentValues();
           val.put(KEY_WORDBOOK, info.wordbook);
           val.put(KEY_WORD, info.word);
           val.put(KEY_MEAN, info.mean);
           val.put(KEY_CHECK_YN, info.check_yn);
           val.put(KEY_COL01, info.phonetic);
           val.put(KEY_COL02, info.memo);
           val.put(KEY_COL03, "true");
           this.db.insert(TBL01, null, val);
           
		  Message msg = new Message();
		  msg.arg1 = 9;
		  bundle.putString("word", info.word);
		  bundle.putInt("progress_max", al.size());
		  bundle.putInt("progress_cur", j+1); 
		  bundle.putString("progress", (j+1)+"/"+al.size());
		  msg.setData(bundle);
		  mHandler.sendMessage(msg); 
		  
           cnt++;
           j++;
	  }
	  return cnt;
  }
  
  /**
   * Silent variant with no handler messages. Returns al.size(), since each element is counted
   * whether or not its insert succeeds.
   */
  public int regWordbook (ArrayList<WordInfo> al) {
	
	  ContentValues val = null;
	  int cnt = 0;
	 
	  for (int j=0; j<al.size(); j++) {
		  WordInfo info = al.get(j);
    	  
		  val = new ContentValues();
          val.put(KEY_WORDBOOK, info.wordbook);
          val.put(KEY_WORD, info.word);
          val.put(KEY_MEAN, info.mean);
          val.put(KEY_CHECK_YN, info.check_yn);
          val.put(KEY_COL01, info.phonetic);
          val.put(KEY_COL02, info.memo);
          val.put(KEY_COL03, "true");
          this.db.insert(TBL01, null, val);
          
          cnt++;
	  }
	  return cnt;
    }
    
    /**
     * Removes every row of the book; the book exists only as values in its rows. History rows are
     * not touched.
     */
    public boolean delWordbook(String wordbook) {
    	String[] args = { wordbook };
    	int ret = this.db.delete(TBL01, KEY_WORDBOOK	+ "= ?", args);
      
    	if(ret > 0)
    		return true;
    	else 
    		return false;
    }

    /**
     * Matches the word exactly and with case, unlike existWord, and removes every duplicate of it
     * in the book.
     */
    public boolean deleteWord(String wordbook, String word) {
    	String[] args = { wordbook, word };
    	int ret = this.db.delete(TBL01, KEY_WORDBOOK	+ "= ? and "+KEY_WORD+" = ? ", args);
      
    	if(ret > 0)
    		return true;
    	else 
    		return false;
    }
   
    /**
     * For each distinct word of this book, deletes rows with that word in every other book,
     * keeping this book's copies. For example, with "apple" in books A and B, delDupWord("A")
     * removes B's row. Rows with a NULL book name never satisfy "<> ?". Always returns 0.
     */
    public int delDupWord(String wordbook)
    {
		ArrayList<String> words = getWordList(wordbook);
		for (int i=0 ; i<words.size() ; i++)
		{
			String word = words.get(i);
			
			String[] args = { wordbook, word };
	    	this.db.delete(TBL01, KEY_WORDBOOK	+ "<> ? and "+KEY_WORD+" = ? ", args);
		}
		
    	return 0;
    }
    /**
     * The int id is written straight into the WHERE text, so no binding is needed. Returns true
     * only if a row was removed.
     */
    public boolean deleteRow(int id)
    {
    	return this.db.delete(TBL01, KEY_ID + "=" + id, null) > 0;
    }
    
    /** 
     * 단어장명을  조회한다.
     * @param wordbook - 단어장명
     * @return  조회된 단어장이 있으면 true, 없으면 false
     */
    public boolean existWordbook(String wordbook)
    {    
        String[] str = new String[1];
        str[0] = KEY_WORDBOOK;
        String[] args = { wordbook };
        
        // Only the row count matters; the single projected column is never read.
        Cursor c = this.db.query(TBL01, str, KEY_WORDBOOK	+ "= ?", args, null, null, null, null);        	            
        
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        
        c.close();
        return false;
    }
    
    /** 
     * 단어장에 해당 단어를 조회한다.
     * @param wordbook - 조회할 단어장명
     * @param word - 조회할 단어명
     * @return  조회된 단어가 있으면 ture, 없으면 false
     */
    public boolean existWord(String wordbook, String word)
    {    
        String[] str = new String[1];
        str[0] = KEY_WORDBOOK;
        // Both sides are lowercased, so "Apple" matches a stored "apple". word must be non-null
        // because toLowerCase is called on it.
        String[] args = { wordbook, word.toLowerCase() };
        String selection = KEY_WORDBOOK	+ "= ?"+" and lower("+KEY_WORD+") = ?";
        
        Cursor c = this.db.query(TBL01, str, selection, args, null, null, null, null);        	            
        
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        
        c.close();
        return false;
    }
    
    /**
     * Sets only the book, word, meaning and flag; phonetic, memo, show flag and folder stay NULL.
     * Always returns 1.
     */
    public int insertSite(WordInfo wordBook)
    {    
        ContentValues val = null;
      
        val = new ContentValues();
        val.put(KEY_WORDBOOK, wordBook.wordbook);
        val.put(KEY_WORD, wordBook.word);
        val.put(KEY_MEAN, wordBook.mean);
        val.put(KEY_CHECK_YN, wordBook.check_yn);
        this.db.insert(TBL01, null, val);

        return 1;
    }    
    
    /**
     * Updates every row of the book whose word matches exactly, so duplicates within a book are
     * all marked.
     */
    public boolean markComplete(WordInfo wordBook)
    {    
        String[] args = { wordBook.wordbook, wordBook.word};
    	
        ContentValues val = new ContentValues();
        val.put(KEY_CHECK_YN, "Y");
        int ret = this.db.update(TBL01, val, KEY_WORDBOOK	+ "= ? and "+KEY_WORD+"= ?", args);
        
        if(ret > 0)
          return true;	  
        else
    	  return false;
    }      
    
    /**
     * Same match as above with a caller-chosen flag. Other methods filter on 'N' and 'Y', so other
     * values drop out of both.
     */
    public boolean markComplete(WordInfo wordBook, String yn)
    {    
    	
        ContentValues val = new ContentValues();
        val.put(KEY_CHECK_YN, yn);
        
        String[] args = { wordBook.wordbook, wordBook.word};
        int ret = this.db.update(TBL01, val, KEY_WORDBOOK	+ "= ? and "+KEY_WORD+"= ?", args);
        
        if(ret > 0)
          return true;	  
        else
    	  return false;
    }    
   
    /**
     * Sets the flag on the whole book. Returns false when the book has no rows.
     */
    public boolean markCompleteAll(String wordBook , String yn)
    {    
    	String[] args = { wordBook };
        
    	ContentValues val = new ContentValues();
        val.put(KEY_CHECK_YN, yn);
        int ret = this.db.update(TBL01, val, KEY_WORDBOOK	+ "= ?", args);
      
        if(ret > 0)
          return true;	  
        else
    	  return false;
    }
 
    /**
     * Matches on the word alone, so the phonetic changes for that word in every book.
     */
    public boolean setPhonetic(String word , String phonetic)
    {    
    	String[] args = { word };
        
    	ContentValues val = new ContentValues();
        val.put(KEY_COL01, phonetic);
        int ret = this.db.update(TBL01, val, KEY_WORD	+ "= ?", args);
      
        if(ret > 0)
          return true;	  
        else
    	  return false;
    }
     
    /**
     * Matches only rows whose col01 is the empty string. insertWord stores "" for a missing
     * phonetic, so its rows match, while rows whose col01 is NULL, such as those from regWordbook
     * with no phonetic, do not.
     */
    public ArrayList<WordInfo> getWordList() throws SQLException
    {    	    	    	    	    	    	
    	Cursor c;    	    	    	    	    	    	
      
    	c = this.db.query(TBL01, TBL01_COL, "col01=''", null, null, null, null);
       
    	String _id;
    	String wordbook;
    	String word;
    	String mean;
    	String check_yn;
    	String phonetic;
    	String col02;
      
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
      
    	for (int j = 0; j < c.getCount(); j++) {
    		// The loop is bounded by getCount, so moveToNext never runs past the last row.
    		c.moveToNext();                
    		_id = c.getString(c.getColumnIndex(KEY_ID));
    		wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		check_yn = c.getString(c.getColumnIndex(KEY_CHECK_YN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02));   	    	
      
    		al.add(new WordInfo(_id, wordbook, word, mean, check_yn, "0",phonetic, col02));
      }
      
      c.close();
      return al;
    }
      
    public ArrayList<String> getAllWordList()
    {    	
    	Cursor c;    	    	    	    	    	    	
      	ArrayList<String> al = new ArrayList<String>();
      
      String[] projection = new String[1];
      // Putting distinct before the only column turns the query into SELECT DISTINCT, and the
      // result column is still named word, so getColumnIndex finds it.
      projection[0] = "distinct "+KEY_WORD;
      	    	
      c = this.db.query(TBL01, projection, null, null, null, null, null);
     
      while(c.moveToNext()){                
        al.add(c.getString(c.getColumnIndex(KEY_WORD)));
              
      }
      
      	    
      c.close();	    
                 
      return al;
    } 
    
    /**
     * Distinct is case-sensitive, so "Apple" and "apple" both appear. There is no ORDER BY, so the
     * order is whatever SQLite returns.
     */
    public ArrayList<String> getWordList(String wordbook)
    {    	    	    	    	    	    	
      
      	ArrayList<String> al = new ArrayList<String>();
      
      String[] projection = new String[1];
      projection[0] = "distinct "+KEY_WORD;
      
      String[] selectWheres = new String[1];
      selectWheres[0] = wordbook;
      
      Cursor c = this.db.query(TBL01, projection, KEY_WORDBOOK +"= ?", selectWheres, null, null, null);
      
      while(c.moveToNext()){                
        al.add(c.getString(c.getColumnIndex(KEY_WORD)));
              
      }
      
      c.close();	    
                 
      return al;
    }
    
    /**
     * Distinct meanings of one book. A NULL meaning appears once as a null element.
     */
    public ArrayList<String> getMeanList(String wordbook)
    {    	    	    	    	    	    	
      
      	ArrayList<String> al = new ArrayList<String>();
        
      String[] projection = new String[1];
      projection[0] = "distinct "+KEY_MEAN;
      
      String[] selectWheres = new String[1];
      selectWheres[0] = wordbook;
      
      Cursor c = this.db.query(TBL01, projection, KEY_WORDBOOK +"= ?", selectWheres, null, null, null);
      
      while(c.moveToNext()){                
    	  al.add(c.getString(c.getColumnIndex(KEY_MEAN)));
              
      }
      
      c.close();	    
                 
      return al;
    }    

    /**
     * Collects up to three meanings from other words, in random order, for use as wrong answers.
     * With two columns, DISTINCT applies to the (mean, word) pair, so one meaning shared by two
     * words can be returned twice.
     */
    public ArrayList<String> getExample(String word)
    {    	    	    	    	    	    	
      
    	ArrayList<String> al = new ArrayList<String>();
      
    	String[] projection = new String[2];
    	projection[0] = "distinct "+KEY_MEAN;
    	projection[1] = KEY_WORD;
      
    	// The word is excluded in the loop instead of in SQL.
    	String where= KEY_MEAN +" is not null ";
      
    	Cursor c = this.db.query(TBL01, projection, where, null, null, null, "random()");
    	int max=0;
    	// The whole table is read in random order until three meanings are gathered.
    	while(c.moveToNext()){  
    		String w = c.getString(c.getColumnIndex(KEY_WORD));
    		String mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		if (w.equals(word))
    			continue;
    		
    		if (mean == null) {   			
    			continue;
    		}
    		
    		if (mean.trim().equals("")) {   			
    			continue;
    		}
    		
    		// The check runs before the add, so max goes 0, 1, 2, 3 and the fourth usable row
    		// breaks the loop: at most three entries are returned.
    		if (max > 2 )
    			break;
    		
    		al.add(mean);
    		max++;              
      }
      
      c.close();	    
         
      return al;
    }
    
    /**
     * Copies the book into new books wordbook[01], wordbook[02] and so on, each holding wordOfCnt
     * rows, placed in folderName with the flag reset to 'N'. The source book is left in place. For
     * example, 7 rows with wordOfCnt 3 give parts of 3, 3 and 1. Returns 0 on success.
     */
    public int divideWordbook(String folderName, String wordbook, boolean isRandom, int wordOfCnt)
    {
    	String args[] = { wordbook };
    	
    	String order;
    	if (isRandom)
    		order = "random()";
    	else 
    		order = null;
    	Cursor c = this.db.query(TBL01, TBL01_COL, KEY_WORDBOOK	+ "= ?", args, null, null, order);
    	
    	// Returns -1 when the book has no more words than one part would hold. An empty book also
    	// returns -1 here, so the -2 branch is reached only when wordOfCnt is negative. The cursor
    	// is closed on either return.
    	if (c.getCount() <= wordOfCnt) {
    		c.close();
    		return -1;
    	}
    		
    	if (c.getCount() < 1) {
    		c.close();
    	    return -2;
    	}

    	// n starts at 0, so the first row makes n 1 and stays in part 01 for any wordOfCnt of 1 or
    	// more. With wordOfCnt 0, every row gets its own part, starting at [02].
    	int n =0;
    	int k=1;
    	for (int j = 0; j < c.getCount(); j++) {
    		String word;
    		String mean;
    		String phonetic;
    		String col02;
    		
    		c.moveToNext(); 
    		n = n + 1;	
    		
    		if (n > wordOfCnt) {
    			k=k+1;
    			n=1;
    		}
    		
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02)); 
    		
        	ContentValues val = null;
        	
    		val = new ContentValues();
        	val.put(KEY_COL04, folderName);
        	val.put(KEY_WORDBOOK, wordbook+"["+ String.format("%02d", k)+"]");
        	val.put(KEY_WORD, word);
        	val.put(KEY_MEAN, mean);
        	// Copies start unchecked whatever the source flag. col03 is not set, so the parts have
        	// a NULL show flag, which still counts as shown.
        	val.put(KEY_CHECK_YN, "N");
        	val.put(KEY_COL01, phonetic);
        	val.put(KEY_COL02, col02);
        	this.db.insert(TBL01, null, val);  
    	}
    	
    	c.close();
    	
    	return 0;
    }
    
    /**
     * Appends copies of each source book's rows to nullBook, with the folder set to the fixed
     * unassigned label. Source books stay unchanged and duplicates are not removed. Always returns
     * 0.
     */
    public int meargeWordbook(ArrayList<String> books, String nullBook, int gbn)
    {    	
    	int length = books.size();
    	
    	String sql;
    	for (int j = 0; j < length ; j++) {
    		// The target book name is the first bound value, so each copied row is renamed while
    		// its other columns are carried over.
    		sql = "insert into wordbook (wordbook, word, mean, check_yn, col01, col02, col03, col04, col05, col06, col07 ) "
						+" select ?, "+KEY_WORD+", "+KEY_MEAN+", "+KEY_CHECK_YN+", "+KEY_COL01+", "+KEY_COL02
						 +", "+KEY_COL03+", '미지정', "+KEY_COL05+", "+KEY_COL06+", "+KEY_COL07
    					+" from wordbook where wordbook = ? ";
    		// gbn 1 copies only unchecked rows and gbn 2 only checked rows; any other value copies
    		// all rows.
    		if (gbn == 1) 
    				sql += " and check_yn = 'N'";
    		else if (gbn == 2) 
    			sql += " and check_yn = 'Y'";
    		
    		// Bind order must match the placeholders: target name first, then the source name.
    		db.execSQL(sql, new Object[]{ nullBook, books.get(j) });
    	}
    	
    	return 0;
    }
    
    
    /**
     * Both filters come from preferences that default to true, so an unset preference hides
     * checked words and words with blank meanings. ORDER_RANDOM becomes random(); any other value
     * is used unchanged as the ORDER BY text, and null means no ordering.
     */
    public ArrayList<WordInfo> selectWordbookA(String wordbookIn, String orderIn) throws SQLException
    {    	    	    	    	    	    	
      
    	String wordbook = wordbookIn;
        boolean incompleteOnly;
        incompleteOnly = myPref.getBoolean("key_incomplete", true); 
        
        String orderStr = orderIn;
        if (DBMaster.ORDER_RANDOM.equals(orderStr)) {
        	orderStr = "random()";
        }
        
        // The name is embedded as a quoted SQL literal rather than bound. Each single quote is
        // doubled so that a name such as it's stays one literal.
        String whereStr = KEY_WORDBOOK	+ "= '"+wordbook.replaceAll("'","''").replaceAll("\"", "\"\"")+"'";
        // Only rows with 'N' pass, so a row whose flag is NULL is hidden as well.
        if(incompleteOnly) {
        	whereStr = whereStr+" and "+KEY_CHECK_YN	+ " = 'N'";
        }
        
    	boolean exceptNoMean;
        exceptNoMean = myPref.getBoolean("key_no_mean_except", true);
        if (exceptNoMean) {
	        // Both NULL and whitespace-only meanings are excluded.
	        whereStr = whereStr+" and ("+KEY_MEAN	+ " is not null and trim("+KEY_MEAN+") <> '' )";
        }   
        
    	Cursor c = this.db.query(TBL01, TBL01_COL, whereStr, null, null, null,  orderStr);
     
    	String _id;
    	String wordbookOut;
    	String word;
    	String mean;
    	String check_yn;
    	String phonetic;
    	String col02;
      
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
    
    	for (int j = 0; j < c.getCount(); j++) {
    		c.moveToNext();                
    		_id = c.getString(c.getColumnIndex(KEY_ID));
    		wordbookOut = c.getString(c.getColumnIndex(KEY_WORDBOOK));
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		check_yn = c.getString(c.getColumnIndex(KEY_CHECK_YN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02));   	    	
      
    		al.add(new WordInfo(_id, wordbookOut, word, mean, check_yn, "0",phonetic, col02));
    	}
      	    
    	c.close();	    
                 
    	return al;
    }
  
    /**
     * A null order falls back to alphabetical, and so does any unknown token. For example,
     * INPUT_DESC becomes "_id desc", and ALPHATBET_DESC becomes "LOWER(word) desc".
     */
    public ArrayList<WordInfo> getWordList(String wordbook, String order) throws SQLException
    {    	    	    	    	    	    	
    	
    	if (order==null)
    		order = ORDER_ALPHABET_ASC;
    	
    	String orderStr;
    	
    	// Input order relies on _id, which AUTOINCREMENT makes grow with each insert. LOWER makes
    	// the alphabetical sort ignore case.
    	if (order.equals(ORDER_RANDOM))
    		orderStr = "random()";
    	else if (order.equals(ORDER_INPUT_ASC)) 
    		orderStr = KEY_ID;
    	else if (order.equals(ORDER_INPUT_DESC))
    		orderStr = KEY_ID+" desc";
    	else if (order.equals(ORDER_ALPHABET_DESC))
    		orderStr = "LOWER("+KEY_WORD+") desc";
        else
    		orderStr = "LOWER("+KEY_WORD+")";
    	
      
    	Cursor c = this.db.query(TBL01, TBL01_COL, KEY_WORDBOOK	+ "= ?", new String[]{ wordbook }, null, null,  orderStr);
       
    	String _id;
    	String wordbookOut;
    	String word;
    	String mean;
    	String check_yn;
    	String phonetic;
    	String col02;
      
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
    
    	for (int j = 0; j < c.getCount(); j++) {
    		c.moveToNext();                
    		_id = c.getString(c.getColumnIndex(KEY_ID));
    		wordbookOut = c.getString(c.getColumnIndex(KEY_WORDBOOK));
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		check_yn = c.getString(c.getColumnIndex(KEY_CHECK_YN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02));   	    	
      
    		al.add(new WordInfo(_id, wordbookOut, word, mean, check_yn, "0",phonetic, col02));
    	}
      	    
    	c.close();	    
                 
    	return al;
    }
    
    /**
     * The limit is applied in Java rather than in SQL, so the query still reads the whole book in
     * the chosen order. The returned entries carry the wordbook argument, not the stored column
     * value.
     */
    public ArrayList<WordInfo> getWordListLimit(String wordbook, boolean isRandom, int limitWord, boolean nonComplate) throws SQLException
    {   
    	String order;
    	
    	if (isRandom)
    		order = "random()";
    	else 
    		order = KEY_ID;
    	
    	String where=KEY_WORDBOOK	+ "= ?";
    	
    	if (nonComplate)
    		where += " and "+KEY_CHECK_YN+" = 'N'";
    	
    	Cursor c = this.db.query(TBL01, TBL01_COL, where, new String[]{ wordbook }, null, null,  order);
     
    	String _id;
    	String word;
    	String mean;
    	String check_yn;
    	String phonetic;
    	String col02;
    	
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
    
    	for (int j = 0; j < c.getCount(); j++) {
    		c.moveToNext();                
    		_id = c.getString(c.getColumnIndex(KEY_ID));
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		check_yn = c.getString(c.getColumnIndex(KEY_CHECK_YN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02));   	    	
    		
    		// The row at index limitWord is read before this check discards it. For example, a
    		// limit of 20 over 50 rows keeps j 0 to 19 and breaks at j 20; a limit of 0 or less
    		// returns an empty list.
    		if (j > (limitWord - 1)){
    			break; 
    	    }
    		
    		al.add(new WordInfo(_id, wordbook, word, mean, check_yn, "0",phonetic, col02));
    	}
      	    
    	c.close();	    
                 
    	return al;
    }
    
    public ArrayList<WordInfo> searchWordbook(int gbn, String str) throws SQLException
    {    
    	Cursor c;
      
    	// gbn 0 is a prefix match on the word, such as "ap%", which matches "apple". Any other gbn
    	// is a substring match on the meaning. LIKE is case-insensitive for ASCII letters in
    	// SQLite, and % or _ typed by the user act as wildcards.
    	if (gbn == 0)
    		c = this.db.query(TBL01, TBL01_COL, KEY_WORD	+ " like ?", new String[]{ str+"%" }, null, null,  KEY_WORD);
    	    	
    	else
    		c = this.db.query(TBL01, TBL01_COL, KEY_MEAN	+ " like ?", new String[]{ "%"+str+"%" }, null, null,  KEY_WORD);
    	
    	String _id;
    	String wordbook;
    	String word;
    	String mean;
    	String check_yn;
    	String phonetic;
    	String col02;
      
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
      
    	for (int j = 0; j < c.getCount(); j++) {
    		c.moveToNext();                
    		_id = c.getString(c.getColumnIndex(KEY_ID));
    		wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		check_yn = c.getString(c.getColumnIndex(KEY_CHECK_YN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02));   	    	
      
    		al.add(new WordInfo(_id, wordbook, word, mean, check_yn, "0",phonetic, col02));
      }
      
      c.close();
      return al;
    }
    
    /**
     * Looks up one row by key. Returns null when no row has that id.
     */
    public WordInfo getWord(String id) throws SQLException
    {    	    	    	    	    	    	

    	Cursor c = this.db.query(TBL01, TBL01_COL, KEY_ID	+"= ?", new String[]{ id }, null, null,  null);
    
    	String _id = "";
    	String wordbook = "";
    	String word = "";
    	String mean = "";
    	String check_yn= "";
    	String phonetic= "";
    	String col02= "";

    	WordInfo wd = null;
    	
    	for (int j = 0; j < c.getCount(); j++) {
    		c.moveToNext();                
    		_id = c.getString(c.getColumnIndex(KEY_ID));
    		wordbook = c.getString(c.getColumnIndex(KEY_WORDBOOK));
    		word = c.getString(c.getColumnIndex(KEY_WORD));
    		mean = c.getString(c.getColumnIndex(KEY_MEAN));
    		check_yn = c.getString(c.getColumnIndex(KEY_CHECK_YN));
    		phonetic = c.getString(c.getColumnIndex(KEY_COL01));
    		col02 = c.getString(c.getColumnIndex(KEY_COL02));   	    	
      
    		wd = new WordInfo(_id, wordbook, word, mean, check_yn, "0",phonetic, col02);
    	}
      	    
    	c.close();	    
                 
    	return wd;
    }
    
    /**
     * Empties the whole wordbook table; the history table is kept.
     */
    public boolean deleteRow()
    {
    	return this.db.delete(TBL01, null, null) > 0;
    }
    
    /**
     * New words always start unchecked and shown. A null phonetic is stored as "", which lets
     * getWordList() pick the row up. Always returns 1.
     */
    public int insertWord(WordInfo wordBook)
    {    
        ContentValues val = null;
        
        val = new ContentValues();
        val.put(KEY_WORDBOOK, wordBook.wordbook);
        val.put(KEY_WORD, wordBook.word);
        val.put(KEY_MEAN, wordBook.mean);
        val.put(KEY_CHECK_YN, "N");
        val.put(KEY_COL01, wordBook.phonetic == null ? "" : wordBook.phonetic);
        val.put(KEY_COL02, wordBook.memo);
        val.put(KEY_COL03, "true");
        this.db.insert(TBL01, null, val);
        
        
        return 1;
    }  
    
    /**
     * Leaves the phonetic, flag, show flag and folder untouched. _id is concatenated, so a null id
     * produces "_id=null", which matches no row. Always returns 1.
     */
    public int updateWord(WordInfo wordBook)
    {    
        ContentValues val = null;
        
        val = new ContentValues();
        val.put(KEY_WORDBOOK, wordBook.wordbook);
        val.put(KEY_WORD, wordBook.word);
        val.put(KEY_MEAN, wordBook.mean);
        val.put(KEY_COL02, wordBook.memo);
        this.db.update(TBL01, val, KEY_ID + "=" + wordBook._id, null);

        return 1;
    }
    
    /**
     * Renames all rows at once. If wordbookNew already exists, its rows and the renamed ones form
     * a single book afterward. Always returns 1.
     */
    public int changeWordbookName(String wordbookOld, String wordbookNew)
    {    
        ContentValues val = null;
        
        val = new ContentValues();
        val.put(KEY_WORDBOOK, wordbookNew);
        
        this.db.update(TBL01, val, KEY_WORDBOOK + "= ?", new String[]{ wordbookOld });

        return 1;
    }    
    
    /**
     * Stores "true" or "false" as text, the values that the filter in selectShowWordbookList
     * compares against.
     */
    public int setMainShow(String wordbook, boolean isShow)
    {    
        ContentValues val = null;
        
        val = new ContentValues();
        val.put(KEY_COL03, String.valueOf(isShow));
        
        this.db.update(TBL01, val, KEY_WORDBOOK + "= ?", new String[]{ wordbook });

        return 1;
    }    
    
    //-----------------------------------------------------------------------------------------------------    
    public long insertHistory(WordInfo wordBook, long time, String day, int gbn)
    {    
    	// For these two status codes, the day's earlier checked rows for the word are removed
    	// first. The new row then records the word's current flag.
    	if (MyHelper.ST_COMPLETE == gbn ||
    		MyHelper.ST_COMPLETE_CANCEL == gbn) {
    		deleteHistoryByWord(day, wordBook.word);
    	}
    	
        ContentValues val = null;
        
        val = new ContentValues();
        val.put(KEY_WORDBOOK, wordBook.wordbook);
        val.put(KEY_WORD, wordBook.word);
        val.put(KEY_MEAN, wordBook.mean);
        val.put(KEY_CHECK_YN, wordBook.check_yn);
        val.put(KEY_COL01, wordBook.phonetic);
        val.put(KEY_COL02, wordBook.memo);
        val.put(KEY_COL03, "true");
        
        // The time is stored as decimal text in a TEXT column, so the "desc" sort in
        // getRecentWordList compares strings. That matches numeric order while all values have the
        // same number of digits.
        val.put(T2_KEY_STUDY_DATE, String.valueOf(time));
        val.put(T2_KEY_STUDY_DAY, day);
        val.put(T2_KEY_GBN, String.valueOf(gbn));
        
        return this.db.insert(TBL02, null, val);//  인덱스 번호 리턴
    } 
    
    /**
     * Deletes only rows flagged 'Y' for this word on this day; rows with other flags stay. Returns
     * the number of rows deleted.
     */
    public int deleteHistoryByWord(String day, String word)
    {    
        String[] whereArgs = { 
                day, word
            }; 
        
        return this.db.delete(TBL02, T2_KEY_STUDY_DAY 
                                + " = ? and "
        						+ T2_KEY_WORD 
        						+ " = ? and "
        						+ T2_KEY_CHECK_YN 
        						+ " = 'Y'"
        						, whereArgs);
    }    
    
    /**
     * Summarizes history per day, newest first by text order of the day string. Each entry holds
     * the day, the count of gbn '0' rows, the count of gbn '1' rows, "Y", and the distinct word
     * count. For example, rows (a,0), (a,1), (b,0) on one day give 2, 1, "Y", 2.
     */
    public ArrayList<WordInfo> selectHistory()
    {    	
    	Cursor c;    	    	    	    	    	    	
    	
    	String table = TBL02;
	    String[] columns = new String[4];
	    columns[0] = T2_KEY_STUDY_DAY;
	    columns[1] = "count( distinct "+T2_KEY_WORD+" )";
	    columns[2] = "sum(case when gbn = '0' then 1 else 0 end)";
	    columns[3] = "sum(case when gbn = '1' then 1 else 0 end)";
	    
    	     
    	String selection = null;
    	String[] selectionArgs = null;   	
    	String groupby = T2_KEY_STUDY_DAY;    	
    	String orderby = T2_KEY_STUDY_DAY+" desc";
	    	    
    	c = this.db.query(table, columns, selection, selectionArgs, groupby, null, orderby);
	    
	    /* 조회된 데이터 Cursor 적용 */	    	  
	    
	    String studyDay;
	    int wordCnt;
	    int studyCnt;
	    
    	ArrayList<WordInfo> al = new ArrayList<WordInfo>();    	
    	
   	    for (int j=0; j<c.getCount(); j++) {    	    		    	    	
   	    	// Stops after 90 days even when the cursor holds more groups.
   	    	if (j >= 90) break;
	
   	    	c.moveToPosition(j);                
   	    	studyDay = c.getString(0);
   	    	wordCnt = c.getInt(1);
   	    	studyCnt = c.getInt(2);
   	    	int completeCnt = c.getInt(3);
   			   	    	
   		    al.add(new WordInfo(studyDay, String.valueOf(studyCnt), String.valueOf(completeCnt), "Y", String.valueOf(wordCnt)));
   	    }
   	    c.close();	
	    return al;
    }  
    
    
    /**
     * Returns distinct (word, meaning) pairs for one day, sorted by word, so a word logged with
     * two meanings appears twice.
     */
    public ArrayList<WordInfo> getLastWordList(String day)
    {    	    	    	    	    	    	
      
      	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
        
      String[] projection = new String[2];
      projection[0] = "distinct "+T2_KEY_WORD;
      projection[1] = T2_KEY_MEAN;
      
      String[] selectWheres = new String[1];
      selectWheres[0] = day;
      
      Cursor c = this.db.query(TBL02, projection, T2_KEY_STUDY_DAY +" = ?", selectWheres, null, null, T2_KEY_WORD);
      
      while(c.moveToNext()){ 
    	  String word = c.getString(c.getColumnIndex(T2_KEY_WORD));
    	  String mean = c.getString(c.getColumnIndex(T2_KEY_MEAN));
    	  
    	  WordInfo wi = new WordInfo(day, word, mean, "");
    	  al.add(wi);
              
      }
      
      c.close();	    
                 
      return al;
    } 
    
    /**
     * Filters on the gbn value passed in, newest first. The query's LIMIT caps the result at 30
     * rows.
     */
    public ArrayList<WordInfo> getRecentWordList(String retry)
    {    	    	    	    	    	    	
      
      	ArrayList<WordInfo> al = new ArrayList<WordInfo>();
        
      String[] projection = new String[2];
      projection[0] = "distinct "+T2_KEY_WORD;
      projection[1] = T2_KEY_MEAN;
      
      String[] selectWheres = new String[1];
      selectWheres[0] = retry;
      
      Cursor c = this.db.query(TBL02, projection, T2_KEY_GBN +" = ? ", selectWheres, null, null, 
    		  T2_KEY_STUDY_DATE+" desc", "30");
      
      while(c.moveToNext()){ 
    	  String word = c.getString(c.getColumnIndex(T2_KEY_WORD));
    	  String mean = c.getString(c.getColumnIndex(T2_KEY_MEAN));
    	  
    	  WordInfo wi = new WordInfo("", word, mean, "");
    	  al.add(wi);
              
      }
      
      c.close();	    
                 
      return al;
    } 
    
    /**
     * Builds one placeholder per day, so three days give "where study_day in (?, ?, ?)" with
     * bindArgs [book, d1, d2, d3]. The copied rows start unchecked and shown, with no folder, and
     * DISTINCT merges rows that are identical across the chosen days. Always returns 0.
     */
    public int createReviewBook(ArrayList<String> days, String book, int gbn)
    {
    	String where = " where study_day in (";
    	for (int i=0; i < days.size(); i++)
    	{
    		if (i>0)
    			where += ", ";
    		
	    	where += "?";
	    }
    	where += " ) ";
    	
    	String sql;
		sql = "insert into wordbook (wordbook, word, mean, check_yn, col01, col02, col03 ) "
					+" select distinct ?, "+T2_KEY_WORD+", "+T2_KEY_MEAN
					 +", 'N', "+T2_KEY_COL01+", "+T2_KEY_COL02+", "+"'true' "
					+" from history"+where;
		// gbn 1 copies only status '1' rows and gbn 2 only status '2' rows; any other value copies
		// all rows of the chosen days.
		if (gbn == 1)
			sql += " and gbn = '1'";
		else if (gbn == 2)
			sql += " and gbn = '2'";
		
		// first bound value is the book name, then one per study day
		Object[] bindArgs = new Object[days.size() + 1];
		bindArgs[0] = book;
		for (int i=0; i < days.size(); i++)
			bindArgs[i + 1] = days.get(i);
		
		db.execSQL(sql, bindArgs);
    	
    	return 0;
    }
    
    /**
     * Removes every history row of the day whatever its status. Always returns 0.
     */
    public int deleteHistory(String day)
    {    
        String[] whereArgs = { 
                day
            }; 
        
        this.db.delete(TBL02, T2_KEY_STUDY_DAY 
                                + " = ? "
        						, whereArgs);
        return 0;
    }    
    /**
     * Static, so it holds no reference to the outer instance and can only touch the static isOpen
     * flag.
     */
    private static class myDBHelper extends SQLiteOpenHelper
    {
    	/**
    	 * Runs on every connection open, writable or read-only, before open() gets its handle
    	 * back.
    	 */
    	@Override
    	public void onOpen(SQLiteDatabase db) {
    		isOpen = true;
    	}
    	
        public myDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version)
        {
            // The name and version arguments are ignored; DB_NAME and DB_VERSION are always used.
            super(context, DB_NAME, factory, DB_VERSION);
        }

        /* tble01 필드 정의 */
        private static final String CREATE_TBL01 = "CREATE TABLE "
        										 + TBL01
        										 + "(" 
        										 + KEY_ID
                								 + " INTEGER PRIMARY KEY AUTOINCREMENT, " 												
        										 + TBL01_COL[1] 
        										 + " TEXT, " 
        										 + TBL01_COL[2] 
        										 + " TEXT, " 
        										 + TBL01_COL[3] 
        										 + " TEXT, " 
        										 + TBL01_COL[4] 
        										 + " TEXT, " 
        										 + TBL01_COL[5] 
        										 + " TEXT, " 
        										 + TBL01_COL[6] 
        										 + " TEXT, " 
        										 + TBL01_COL[7] 
        										 + " TEXT, " 
        										 + TBL01_COL[8] 
        										 + " TEXT, " 
        										 + TBL01_COL[9] 
        									     + " TEXT, " 
        										 + TBL01_COL[10] 
          									     + " TEXT, " 
          										 + TBL01_COL[11] 
          									     + " TEXT " 
        										 + " ) "
        										 + " ; ";
        /* tble01 필드 종료*/
        
        /* tble02 필드 정의 */
        private static final String CREATE_TBL02 = "CREATE TABLE "
        										 + TBL02
        										 + "(" 
        										 + KEY_ID
                								 + " INTEGER PRIMARY KEY AUTOINCREMENT, " 												
        										 + TBL02_COL[1] 
        										 + " TEXT, " 
        										 + TBL02_COL[2] 
        										 + " TEXT, " 
        										 + TBL02_COL[3] 
        										 + " TEXT, " 
        										 + TBL02_COL[4] 
        										 + " TEXT, " 
        										 + TBL02_COL[5] 
        										 + " TEXT, " 
        										 + TBL02_COL[6] 
        										 + " TEXT, " 
        										 + TBL02_COL[7] 
        										 + " TEXT, " 
        										 + TBL02_COL[8] 
        										 + " TEXT, " 
        										 + TBL02_COL[9] 
        									     + " TEXT, " 
        										 + TBL02_COL[10] 
          									     + " TEXT, " 
          										 + TBL02_COL[11] 
          									     + " TEXT, " 
          										 + TBL02_COL[12] 
          									     + " TEXT " 
        										 + " ) "
        										 + " ; ";
        /* tble02 필드 종료*/

        @Override
        public void onCreate(SQLiteDatabase db)
        {    
            // A fresh install gets both tables at the current schema at once, so onUpgrade never
            // runs for it.
            db.execSQL(CREATE_TBL01);
            db.execSQL(CREATE_TBL02);
        }

        /**
         * From version 1 or 2, adds col04 to col07 to wordbook; version 3 already has them. Any
         * upgrade that ends at version 4 also creates history. For example, 2 to 4 runs four
         * ALTERs and then the CREATE, while 3 to 4 runs only the CREATE.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion)
        {
        	if (oldVersion==1 || oldVersion==2) {
	        	db.execSQL("ALTER TABLE wordbook ADD COLUMN col04 text");
	        	db.execSQL("ALTER TABLE wordbook ADD COLUMN col05 text");
	        
	        	db.execSQL("ALTER TABLE wordbook ADD COLUMN col06 text");
	        	db.execSQL("ALTER TABLE wordbook ADD COLUMN col07 text");
	        }
        	
        	if (newVersion == 4) {
        		db.execSQL(CREATE_TBL02);
        	}
        }
    }
}
