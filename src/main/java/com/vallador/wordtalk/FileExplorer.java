/*
 * Lists the .xls and .xlsx files in the download folder, lets the user pick them to import as a
 * wordbook, share or delete, and can merge the list with a Dropbox folder listing before syncing.
 * getDir rebuilds fileList from disk and installs a fresh adapter, which reads the outer fileList
 * field, so selections live on the FileInfo entries themselves. Selections drive a contextual
 * action mode whose items act on the selected names. Excel import runs on a worker thread and
 * reports progress back through mHandler to a shared ProgressDialog. The Dropbox path is
 * getDbxFiles, then addDbxFiles, then syncDbx, and finally getDir again.
 */
package com.vallador.wordtalk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.vallador.wordtalk.common.ExcelHelper;
import com.vallador.wordtalk.common.FileInfo;
import com.vallador.wordtalk.common.FileInfo.SYNC_TYPE;
import com.vallador.wordtalk.common.FileInfo.TYPE;
import com.vallador.wordtalk.common.PermissionListActivity;
import com.vallador.wordtalk.dbx.ListFolderTask;
import com.vallador.wordtalk.dbx.SyncFileTask;
import com.vallador.wordtalk.view.EmptyRecyclerView;
import com.vallador.wordtalk.view.SimpleDividerItemDecoration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileExplorer extends AppCompatActivity {
    private static final String TAG = "FileExplorer";

    /**
     * Root folder for every listing, import path, delete, share and the help snackbar; onCreate
     * closes the screen if it does not exist.
     */
    private static final String START_FOLDER = Main2.DOWN_PATH;

    /**
     * Orders entries by file name with a Collator built once for the default locale at class load,
     * so the order follows that locale's rules rather than raw char codes.
     */
    private static final Comparator<FileInfo> myComparator = new Comparator<FileInfo>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(FileInfo object1, FileInfo object2) {
            return collator.compare(object1.fileName, object2.fileName);
        }
    };

    /**
     * Replaced wholesale by getDir, and extended in place by addDbxFiles with server-only entries;
     * the adapter and the sync task both read it.
     */
    private ArrayList<FileInfo> fileList = null;
    private Context mContext;
    private AdManager2 adManager;
    private SharedPreferences myPref;
    private MyHelper myHelper;
    private DBMaster mDb;
    /**
     * Compared against lower-cased names, so these suffixes must stay lower case for the filter in
     * getDir to match.
     */
    private String extendsXLS = ".xls";
    private String extendsXLSX = ".xlsx";

    /**
     * Created once in createHandler and reused for every import, so myHandleMessage only shows,
     * updates and dismisses it and never makes a new one.
     */
    ProgressDialog mPd;

    EmptyRecyclerView mListView;
    /**
     * Non-null only while the contextual action bar is shown; both finishActionMode and
     * onDestroyActionMode reset it so showActionMode knows to start a new one.
     */
    ActionMode mMode;

    FileExplorerAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for it to apply to the
        // inflated layout.
        setTheme(Main2.THEME_NO_ACTIONBAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileexplorer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("다운로드함");

        mContext = this;
        myHelper = new MyHelper(mContext);
        mDb = new DBMaster(this);

        // The screen-on preference defaults to true, so the flag is added unless the user has
        // turned it off.
        myPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (myPref.getBoolean("key_screen_on", true)) {    //화면 On유지
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // init can call finish() when the storage permission is missing, but finish() does not
        // leave onCreate, so the handler and listing steps below still run.
        init();

        createHandler();

        // Started empty so that later code never sees a null list, even when the folder check
        // below fails and getDir is skipped.
        fileList = new ArrayList<FileInfo>();
        if (!new File(START_FOLDER).exists()) {
            Toast.makeText(mContext, "다운로드함을 열수 없습니다. SD카드를 확인 하세요", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            getDir(START_FOLDER);
        }

    }

    /**
     * Sets up the RecyclerView with a vertical layout, divider and empty view, then checks the
     * write-storage permission and hands off to PermissionListActivity if it is not granted.
     */
    private void init() {
        mListView = (EmptyRecyclerView) findViewById(R.id.recyclerView);
        // Fixed size is allowed because item count changes never resize the RecyclerView itself.
        mListView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.scrollToPosition(0);
        mListView.setLayoutManager(llm);
        mListView.scrollToPosition(0);
        mListView.addItemDecoration(new SimpleDividerItemDecoration(mContext));

        mAdapter = new FileExplorerAdapter();
        mListView.setEmptyView(findViewById(R.id.emptyView));

        if (!PermissionListActivity.isGranted(FileExplorer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(mContext, "다운로드함 사용을 위한 필수 권한 승인이 필요합니다 ", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(mContext, PermissionListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs on the main thread, because mHandler is built in onCreate with the default looper, and
     * turns worker-thread messages into dialog and toast changes. arg1 picks the case, and the
     * Bundle carries the current word and the progress numbers.
     */
    private void myHandleMessage(Message msg) {

        // getData yields an empty Bundle when the sender set none, so plain start and end messages
        // reach here with word null and both ints 0.
        Bundle b = msg.getData();
        String word = b.getString("word");
        b.getString("progress");
        // Missing keys read as 0; for the start message from importExcel this means setMax(0)
        // until an update message supplies the real maximum.
        int pbMax = b.getInt("progress_max");
        int pbCur = b.getInt("progress_cur");

        switch (msg.arg1) {
            // Resets progress to 0 before showing, because the same dialog object is reused from
            // any earlier import.
            case 0: //pd start
                Log.d(TAG, "start " + mPd + "/" + pbCur + "/" + pbMax);
                mPd.setMax(pbMax);
                mPd.setProgress(0);
                mPd.show();
                break;
            // Success is reported even when the sheet gave no rows, because importExcel sends arg1
            // 1 whether or not anything was registered.
            case 1: //pd end
                if (mPd.isShowing()) {
                    mPd.dismiss();
                }
                Toast.makeText(mContext, "단어장이 등록되었습니다. 내단어장에서 확인하세요.", Toast.LENGTH_LONG).show();
                break;
            case -1: //pd end
                if (mPd.isShowing()) {
                    mPd.dismiss();
                }
                Toast.makeText(mContext, "지원하지 않는 파일 형식입니다. 파일을 확인하세요.", Toast.LENGTH_LONG).show();
                break;
            case -100: //error
                if (mPd.isShowing()) {
                    mPd.dismiss();
                }
                Toast.makeText(mContext, "예기치 않은 오류가 발생하였습니다.", Toast.LENGTH_LONG).show();
                break;
            // mHandler is passed to regWordbook, so updates carrying progress_max, progress_cur
            // and word can arrive here during registration; they are ignored unless the dialog is
            // already showing.
            case 9: //pd update
                if (mPd.isShowing()) {
                    mPd.setMax(pbMax);
                    mPd.setProgress(pbCur);
                    mPd.setMessage("잠시 기다려주세요.단어장 크기에 따라 수초가 걸리 수 있습니다.\n데이터 요금은 발생하지 않습니다.\n\n\n단어 : " + word);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Must run before any import starts, since importExcel posts to mHandler and myHandleMessage
     * uses mPd without a null check.
     */
    private void createHandler() {
        mHandler = new MyHandler(this);
        mPd = new ProgressDialog(mContext);
        mPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mPd.setCancelable(false);
        mPd.setTitle("단어장 만들기");
        mPd.setMessage("잠시 기다려주세요.단어장 크기에 따라 수초가 걸리 수 있습니다.\n데이터 요금은 발생하지 않습니다.");

    }

    /**
     * Rebuilds fileList with only local spreadsheet files in dirPath, sorted by name, and attaches
     * a new adapter; any Dropbox entries and all selections from the previous list are dropped.
     */
    private void getDir(String dirPath) {
        File fileSrc = new File(dirPath);
        // listFiles returns null when the path is not a readable directory, and the check below
        // then returns with fileList left empty.
        File[] files = fileSrc.listFiles();
        fileList = new ArrayList<FileInfo>();
        FileInfo fi;
        File file = null;
        if (fileList == null || files == null) {
            Log.d(TAG, "getDir : " + fileList + "/" + files);
            return;
        }
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            // The match ignores case, so "Words.XLSX" is listed, while a folder named "x.xls" is
            // skipped.
            if (!file.isDirectory() &&
                    (file.getName().toLowerCase().endsWith(extendsXLS) ||
                            file.getName().toLowerCase().endsWith(extendsXLSX)
                    )) {
                fi = new FileInfo(FileInfo.TYPE.LOCAL, file.getName(), file.lastModified(), SYNC_TYPE.UNKNOWN);
                fi.size = file.length();
                Log.d(TAG, "add local file : " + file.getName() + "/" + file.lastModified());
                fileList.add(fi);
            }
        }

        // Sorting happens before the adapter is attached so positions seen by bindings and by
        // findLocalIndex match this order.
        Collections.sort(fileList, myComparator);
        mAdapter = new FileExplorerAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Starts Dropbox authentication when no token is stored; otherwise it lists the remote folder
     * behind a non-cancelable spinner and passes the entries to addDbxFiles on success.
     */
    private void getDbxFiles() {
        String access = getDbxAccessToken();
        Log.d(TAG, "getDbxFiles " + !TextUtils.isEmpty(access));
        // After authentication the user comes back through onResume, which stores the token; the
        // menu item has to be tapped again to list files.
        if (TextUtils.isEmpty(access)) {
            connectDbx();
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Loading");
        dialog.show();
        String locale = Locale.getDefault().toString();
        DbxRequestConfig requestConfig = new DbxRequestConfig("com/vallador/wordtalk", locale);

        DbxClientV2 client = new DbxClientV2(requestConfig, access);
        // Both callbacks dismiss the spinner first, so it never stays up whatever the outcome.
        ListFolderTask.Callback myCallBack = new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                dialog.dismiss();
                addDbxFiles(result.getEntries());
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Toast.makeText(FileExplorer.this, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        };

        new ListFolderTask(client, myCallBack).execute("");
    }

    /**
     * Merges the Dropbox entries into fileList and decides a sync direction for each one, then
     * starts syncDbx.
     */
    private void addDbxFiles(List<Metadata> result) {
        FileInfo fi;
        int localIndex = -1;
        String path;
        String fileName;
        long createDateServer;
        long size;
        String serverRev;
        // Every local file starts as an upload; a matching server file below then replaces this
        // with a time-based direction.
        for (int i = 0; i < fileList.size(); i++) {
            fileList.get(i).syncType = SYNC_TYPE.UP; //to server
        }
        // Only FileMetadata entries count, so folders and other metadata kinds never enter the
        // list.
        for (Metadata metadata : result) {
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                path = metadata.getPathLower();
                fileName = metadata.getName();
                serverRev = fileMetadata.getRev();
                createDateServer = fileMetadata.getClientModified().getTime();
                size = fileMetadata.getSize();
                // Matched case-insensitively against local entries only, so each local file pairs
                // with at most one server file; a second server name differing only in case is
                // added as a separate download.
                localIndex = findLocalIndex(fileName);

                Log.d(TAG, "addDbxFiles " + localIndex + "/" + path + "/" + size + "/" + fileMetadata.getClientModified() + "/" + fileMetadata.getServerModified());
                if (localIndex != -1) { //exist Files
                    fileList.get(localIndex).fileType = TYPE.BOTH;
                    fileList.get(localIndex).path = path;
                    fileList.get(localIndex).rev = serverRev;
                    fileList.get(localIndex).createDateServer = createDateServer;
                    // Example: local time 1000 and server client-modified time 2000 give DOWN;
                    // 3000 against 2000 gives UP; equal times give SKIP.
                    SYNC_TYPE syncType = getSyncType(fileList.get(localIndex));
                    fileList.get(localIndex).syncType = syncType;

                } else { //add Files
                    // Server-only files get a local time of 0 and are always marked for download.
                    fi = new FileInfo(FileInfo.TYPE.SERVER, fileName, 0L, SYNC_TYPE.DOWN);
                    fi.path = path;
                    fi.rev = serverRev;
                    fi.createDateServer = createDateServer;
                    Log.d(TAG, "addDbxFiles server only " + fi.fileName + "/" + fi.createDate);
                    fileList.add(fi);
                }
            }
            // Refreshes the list after each metadata entry, so rows show up as the merge goes on.
            mAdapter.notifyDataSetChanged();
        }
        syncDbx();
    }

    /**
     * Returns the position in fileList of the LOCAL entry whose name equals fileName ignoring
     * case, or -1. The counter goes up for every entry, including non-LOCAL ones, so the result is
     * a real index into fileList.
     */
    private int findLocalIndex(String fileName) {
        int result = 0;
        for (FileInfo data : fileList) {
            if (data.fileType == TYPE.LOCAL) { //로컬만 비교
                if (data.fileName.toLowerCase().equals(fileName.toLowerCase())) {
                    return result;
                }
            }
            result++;
        }
        return -1;
    }

    /**
     * Compares the entry's createDate with createDateServer: a newer server copy means DOWN, a
     * newer local copy means UP, and equal times mean SKIP.
     */
    private SYNC_TYPE getSyncType(FileInfo fileInfo) {
        SYNC_TYPE result;
        if (fileInfo.createDate < fileInfo.createDateServer) {
            result = SYNC_TYPE.DOWN;
        } else if (fileInfo.createDate > fileInfo.createDateServer) {
            result = SYNC_TYPE.UP;
        } else {
            result = SYNC_TYPE.SKIP;
        }

        Log.d(TAG, "getSyncType : " + result + "/" + fileInfo.fileName + "/" + fileInfo.createDate + "/" + fileInfo.createDateServer);
        return result;
    }

    /**
     * Hands the merged fileList and a Dropbox client to SyncFileTask behind a spinner, and reloads
     * the folder from disk once it reports completion.
     */
    private void syncDbx() {
        String access = getDbxAccessToken();
        if (TextUtils.isEmpty(access)) {
            connectDbx();
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Sync file...");
        dialog.show();
        String locale = Locale.getDefault().toString();
        DbxRequestConfig requestConfig = new DbxRequestConfig("com/vallador/wordtalk", locale);

        DbxClientV2 client = new DbxClientV2(requestConfig, access);
        SyncFileTask.Callback myCallBack = new SyncFileTask.Callback() {
            @Override
            public void onSyncComplete(int count) {
                dialog.dismiss();
                // Rebuilding from disk picks up downloaded files and drops the server-only rows.
                getDir(START_FOLDER);
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
            }

            @Override
            public void onSyncProgress(String msg) {
            }
        };

        // The task gets the same list object the adapter shows, so the screen must not rebuild
        // fileList while the sync runs.
        new SyncFileTask(this, fileList, client, myCallBack).execute("");
    }


    /**
     * Uses the app key resource; the token that results is collected in onResume.
     */
    private void connectDbx() {
        Auth.startOAuth2Authentication(this, getString(R.string.dropbox_app_key));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(0, R.id.action_bar_help, 0, "도움말");
        menuItem.setIcon(R.drawable.action_help);
        // Each icon sits in the toolbar when there is space and moves to the overflow menu otherwise.
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menuItem = menu.add(0, R.id.action_bar_dropbox, 0, "드롭박스 연결");
        menuItem.setIcon(R.drawable.action_dropbox);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, including ids not handled here, so they are treated as
     * consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_bar_dropbox:
                getDbxFiles();
                break;

            case R.id.action_bar_help://파일 경로 표시
                // The OK action has an empty listener because tapping a snackbar action already
                // dismisses it; without an action the indefinite snackbar would stay up.
                Snackbar.make(findViewById(R.id.recyclerView), "다운로드함 위치 : " + START_FOLDER, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }).show();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Imports only the first selected name; showActionMode shows the import item only when exactly
     * one file is selected. The dialog is prefilled with the file name cut before its extension
     * and checks that the wordbook name is non-empty and unused before importing.
     */
    private void importWordbookAlert() {
        ArrayList<String> fileNames = mAdapter.getSelectItems();
        if (fileNames.size() < 1) return;
        final String selectedFile = fileNames.get(0);

        final EditText input = new EditText(mContext);
        input.setHint("단어장 이름을 입력하세요.");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // the list filter ignores case, so the extension is searched case-insensitively too
        input.setText(selectedFile.substring(0, selectedFile.toLowerCase().indexOf(extendsXLS)));
        builder.setTitle("단어장 이름 입력")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the name is stored in FileInfo, so the full path is rebuilt from
                        // START_FOLDER.
                        String fileName = START_FOLDER + "/" + selectedFile;
                        String wordbook = input.getText().toString();
                        if (TextUtils.isEmpty(wordbook)) {
                            Toast.makeText(mContext, "단어장 이름을 입력하세요", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Returning here leaves the dialog to close, so the user has to start the
                        // import again with another name.
                        if (existWordbook(wordbook)) {
                            Toast.makeText(mContext, "이미 존재하는 단어장 이름입니다", Toast.LENGTH_LONG).show();
                            return;

                        }

                        importExcelThread(fileName, wordbook);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Opens the database just for this one query and closes it again, as importExcel does around
     * registration.
     */
    private boolean existWordbook(String wordbook) {
        mDb.open();
        boolean result = mDb.existWordbook(wordbook);
        mDb.close();
        return result;
    }

    /**
     * Keeps Excel parsing and database writes off the main thread; all UI feedback goes back
     * through mHandler.
     */
    private void importExcelThread(final String fileName, final String wordbook) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                importExcel(fileName, wordbook);
            }
        }).start();
    }


    /**
     * Runs on the worker thread and sends start (0), then error (-100) or done (1) to mHandler.
     * ExcelHelper parses the file into WordInfo rows, and registration only happens when at least
     * one row came back.
     */
    private ArrayList<WordInfo> importExcel(String fileName, String wordbook) {
        Message msg = new Message();
        msg.arg1 = 0;
        mHandler.sendMessage(msg); //start
        ArrayList<WordInfo> result = new ArrayList<>();
        try {
            ExcelHelper helper = new ExcelHelper(mContext);
            result = helper.getData(fileName, wordbook);
        } catch (Exception e) {
            e.printStackTrace();
            // A new Message is used for each send, because a Message that is already queued cannot
            // be sent a second time.
            msg = new Message();
            msg.arg1 = -100; //error
            mHandler.sendMessage(msg);
            // On a parsing failure nothing is written to the database and no success message
            // follows.
            return null;
        }
        if (result.size() > 0) {
            mDb.open();
            mDb.regWordbook(result, mHandler);
            mDb.close();
        }
        msg = new Message();
        msg.arg1 = 1; //ok
        mHandler.sendMessage(msg);
        return result;
    }

    /**
     * Deletes the selected names from START_FOLDER; server-only rows have no local file, so the
     * exists() check skips them. The list is then rebuilt from disk.
     */
    private void deleteFile() {
        ArrayList<String> fileNames = mAdapter.getSelectItems();
        File file;
        for (int i = 0; i < fileNames.size(); i++) {
            file = new File(START_FOLDER + "/" + fileNames.get(i));
            if (file.exists()) file.delete();
        }
        if (fileNames.size() > 0)
            Snackbar.make(findViewById(R.id.recyclerView), "삭제되었습니다", Snackbar.LENGTH_LONG).show();
        // getDir installs a new adapter, so notifying the one it just set only forces one more
        // bind.
        getDir(START_FOLDER);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Sends every selected file as a stream attachment with a fixed subject and body through a
     * chooser; names are turned into file URIs under START_FOLDER.
     */
    private void share() {
        ArrayList<String> fileNames = mAdapter.getSelectItems();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.app_name) + " 단어장입니다.");
        String message = "친구안녕!!  우리 열공하자^^\n\n\n\n" +
                "사용법 :\n첨부한 단어장을 아래 폴더에 저장하시면 워드톡에서 단어장을 추가할 수 있습니다.\n\n" +
                "폴더 : '/sdcard/wordtalk/' 또는 '/mnt/sdcard/wordtalk/'. \n\n" +
                "워드톡을 아직 설치하지 않으셨나요?  워드톡을 설치하시려면 아래링크를 클릭 후 마켓을 선택하세요.\n\n" +
                "https://market.android.com/details?id=com.vallador.wordtalk";
        intent.putExtra(Intent.EXTRA_TEXT, message);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < fileNames.size(); i++) {
            uris.add(Uri.fromFile(new File(START_FOLDER + "/" + fileNames.get(i))));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(intent, "Choose App"));
    }

    private int getSelectedCount() {
        return mAdapter.getSelectItems().size();
    }

    /**
     * Starts the contextual action mode on the first selection, updates its title with the count,
     * and closes it when nothing is left selected. It is called from every checkbox change.
     */
    private void showActionMode() {
        int count = getSelectedCount();
        if (getSelectedCount() <= 0) {
            finishActionMode();
        } else {
            if (mMode == null) {
                mMode = startSupportActionMode(new ActionMode.Callback() {
                    // Called when the action mode is created; startActionMode() was called
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Inflate a menu resource providing context menu items
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_download_folder_action, menu);
                        return true;
                    }

                    // Called when an action mode is about to be exited and destroyed
                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {
                        // Clearing selections here keeps the rows in line with a closed action
                        // bar, whether it was closed by the back key or by finishActionMode.
                        mAdapter.selectAll(false);

                        mMode = null;
                    }

                    // Called to refresh an action mode's action menu whenever it is invalidated.
                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        // The menu is never changed from here; showActionMode changes the import
                        // item's visibility directly instead.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem actionMenuItem) {
                        switch (actionMenuItem.getItemId()) {
                            case R.id.action_import:
                                importWordbookAlert();
                                break;
                            case R.id.action_share:
                                share();
                                break;
                            case R.id.action_delete:
                                deleteFile();
                                break;
                            case R.id.action_select_all:
                                // The checked state of the menu item holds the toggle, so a second
                                // tap clears everything; clearing the last selection can then
                                // close the mode through the checkbox listener.
                                if (!actionMenuItem.isChecked()) { //select all
                                    mAdapter.selectAll(true);
                                    actionMenuItem.setChecked(true);
                                    actionMenuItem.setIcon(R.drawable.ic_action_checked_red);
                                } else {
                                    mAdapter.selectAll(false);
                                    actionMenuItem.setChecked(false);
                                    actionMenuItem.setIcon(R.drawable.ic_action_checked);
                                }
                                break;

                        }

                        // Returning false reports the click as unhandled even after the action has
                        // run.
                        return false;
                    }
                });

            }

            if (mMode != null) {
                mMode.setTitle(count + "개");
                // Import works on a single file, so the item is hidden for zero or several
                // selections, for example a count of 2.
                if (count != 1) {
                    MenuItem importItem = mMode.getMenu().findItem(R.id.action_import);
                    if (importItem != null) {
                        importItem.setVisible(false);
                    }
                } else {
                    MenuItem importItem = mMode.getMenu().findItem(R.id.action_import);
                    if (importItem != null) {
                        importItem.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Safe to call when no mode is active; mMode is cleared at once so a fresh mode can be started
     * straight away.
     */
    public void finishActionMode() {
        if (mMode != null) {
            mMode.finish();
            mMode = null;
        }
    }

    /**
     * Saves the OAuth token on return from the Dropbox sign-in, then restores or hides the ad
     * view.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Store the Dropbox token after returning from authentication
        if (getDbxAccessToken() == null) {
            // Non-null only right after a sign-in, so an ordinary resume leaves the stored token
            // alone.
            String result = Auth.getOAuth2Token();
            if (result != null) {
                saveDbxAccessToken(result);
            }
        }

        // onResume already runs on the UI thread, so this runnable runs at once rather than being
        // queued.
        runOnUiThread(new Runnable
                () {
            public void run() {
                // The AdManager2 is created on the first resume and only resumed afterwards, so a
                // single instance serves the activity's whole life.
                if (!Main2.mIsPurchaseAdFree) {

                    if (MyHelper.isUseAd) {
                        if (adManager == null) {
                            adManager = new AdManager2(FileExplorer.this);
                        } else {
                            adManager.onResume();
                        }
                    }

                } else {
                    findViewById(R.id.adParent).setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null) {
            adManager.onPause();
        }
    }

    /**
     * Releases the ad manager, which exists only when ads were shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adManager != null) adManager.onDestroy();
    }


    //===================================  ListAdapter ================================== //
    public class FileExplorerAdapter extends RecyclerView.Adapter<ListItemViewHolder> {

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(mContext).
                    inflate(R.layout.filelistitem, viewGroup, false);

            return new ListItemViewHolder(itemView);
        }

        /**
         * Binds one FileInfo: its checkbox state, name, local date with size, server date and sync
         * direction.
         */
        @Override
        public void onBindViewHolder(ListItemViewHolder viewHolder, int i) {
            final int position = i;
            FileInfo item = fileList.get(position);
            String fileName = fileList.get(position).fileName;
            // The listener is replaced before setChecked so that a recycled holder cannot write
            // the new state into the item it showed before; setChecked may still fire this
            // listener, which writes the same value back and re-runs showActionMode.
            viewHolder.cbx_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fileList.get(position).selected = isChecked;
                    showActionMode();
                }
            });
            viewHolder.cbx_check.setChecked(fileList.get(position).selected);
            viewHolder.tv_fileName.setText(fileName);
            // Shows the local date and the byte count separated by a slash, for example a date
            // followed by "/2048".
            viewHolder.tv_createDate.setText(MyHelper.getStringDate(fileList.get(position).createDate) + "/" + fileList.get(position).size);
            viewHolder.tv_createDateServer.setText(MyHelper.getStringDate(fileList.get(position).createDateServer));
            viewHolder.tv_syncType.setText(item.syncType.toString());

        }

        @Override
        public int getItemCount() {
            return fileList.size();
        }


        /**
         * Sets the flag on every entry and redraws; the redraw can re-enter showActionMode through
         * the checkbox listeners.
         */
        public void selectAll(boolean isSelected) {
            for (int i = 0; i < fileList.size(); i++) {
                fileList.get(i).selected = isSelected;
            }
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns the names of the selected entries in list order, which import, share and delete
         * all rely on.
         */
        public ArrayList<String> getSelectItems() {
            ArrayList<String> result = new ArrayList<String>();
            for (int i = 0; i < fileList.size(); i++) {
                if (fileList.get(i).selected) {
                    result.add(fileList.get(i).fileName);
                }
            }
            return result;
        }
    }

    /**
     * Holds the row views looked up once per inflated item so binding does not repeat
     * findViewById.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox cbx_check;
        TextView tv_fileName;
        TextView tv_createDate;
        TextView tv_createDateServer;
        TextView tv_syncType;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            cbx_check = (CheckBox) itemView.findViewById(R.id.checkbox);
            tv_fileName = (TextView) itemView.findViewById(R.id.tv_fileName);
            tv_createDate = (TextView) itemView.findViewById(R.id.tv_create_date);
            tv_createDateServer = (TextView) itemView.findViewById(R.id.tv_create_date_server);
            tv_syncType = (TextView) itemView.findViewById(R.id.tv_sync_type);

        }
    }


    /**
     * Stored in the private "wordtalkPref" file; apply() writes to disk in the background without
     * blocking the caller.
     */
    protected void saveDbxAccessToken(String accessToken) {
        SharedPreferences.Editor edit = getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE).edit();
        edit.putString("KEY_DROPBOX_ACCESS_TOKEN", accessToken);
        edit.apply();
    }

    /**
     * Returns null when no token has been saved, which TextUtils.isEmpty treats the same as an
     * empty token.
     */
    protected String getDbxAccessToken() {
        SharedPreferences prefs = getSharedPreferences("wordtalkPref", Context.MODE_PRIVATE);
        return prefs.getString("KEY_DROPBOX_ACCESS_TOKEN", null);
    }

    /**
     * Set in createHandler and used by the import thread and by regWordbook to reach the main
     * thread.
     */
    private MyHandler mHandler;

    class MyHandler extends Handler {
        /**
         * A weak reference lets a finished activity be collected while messages are still queued;
         * such messages are then dropped.
         */
        private final WeakReference<FileExplorer> mActivity;

        public MyHandler(FileExplorer activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FileExplorer activity = mActivity.get();
            if (activity != null) {
                activity.myHandleMessage(msg);
            }
        }
    }
}
