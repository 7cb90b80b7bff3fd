/*
 * Runs Dropbox file sync on a background thread, walking a list of file entries in order. Entries
 * marked DOWN are fetched at their recorded revision into the local download folder and stamped
 * with the server time. Entries marked UP are read from that folder and written over the file of
 * the same name in the remote folder passed as the task's first argument. Other sync types are
 * skipped and not counted. The number of transferred files, or -1 if an I/O, Dropbox or argument
 * error stops the loop, reaches the callback on the UI thread.
 */
package com.vallador.wordtalk.dbx;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.vallador.wordtalk.Main2;
import com.vallador.wordtalk.common.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Background task that syncs files with Dropbox: each file is downloaded or uploaded according to its sync type.
 */
public class SyncFileTask extends AsyncTask<String, Void, Integer> {
	
	private static final String TAG = "SyncFileTask";
	private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private List<FileInfo> mFileList;

    /**
     * Checked in onPostExecute to decide between onError and onSyncComplete.
     */
    private Exception mException;

    /**
     * onSyncComplete receives the transfer count, or -1 when doInBackground stopped on an
     * exception.
     */
    public interface Callback {
        void onSyncProgress(String progress);
        void onSyncComplete(int syncCount);
        void onError(Exception e);
    }
    
    /**
     * The list is kept by reference, so it must not change while the task iterates over it.
     */
    public SyncFileTask(Context context, List<FileInfo> fileList, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mFileList = fileList;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected Integer doInBackground(String... params) {
    	// Remote folder used only to build upload paths. It is read before the try block, so
    	// calling execute with no arguments throws instead of returning -1.
    	String remotePath = params[0];
    	int syncCount = 0;
        try {
            
            // Both directions resolve the local file as fileName under this folder.
            File downDir = new File(Main2.DOWN_PATH);
            for(int i = 0; i < mFileList.size(); i++) {
            	
            	FileInfo file = mFileList.get(i);
            	File localFile = new File(downDir, file.fileName);

            	Log.d(TAG, "doInBackground  : "+file.fileName +file.fileType +"/"+file .syncType+"/"+file.createDate+"/"+file.createDateServer);
                if(file.syncType == FileInfo.SYNC_TYPE.DOWN){
                
                	Calendar calendarServer = Calendar.getInstance();
                    calendarServer.setTimeInMillis(file.createDateServer);
                    //Download
                	Log.d(TAG, "Sync Down  : "+file.path+"/"+file.rev+"/"+file.createDateServer+"/"+calendarServer.getTime()+"/"+localFile.getAbsolutePath());
    	            OutputStream outputStream = new FileOutputStream(localFile);
    	            FileMetadata metadata;
    	            try {
    	                // Downloads the exact revision in file.rev; the finally block closes the
    	                // local stream even when the download throws.
    	                metadata = mDbxClient.files().download(file.path, file.rev).download(outputStream);
    	            } finally {
    	                outputStream.close();
    	            }
    	            Log.d(TAG, "Sync Down " + metadata.getClientModified() + "/" + metadata.getServerModified()+ "/" + metadata.getName()+ "/" + metadata.getRev());
    	            syncCount++;
    	            
    	            // Gives the local file the server timestamp in milliseconds; a false result is
    	            // only logged and the file still counts as synced.
    	            boolean isSet = localFile.setLastModified(file.createDateServer);
    	            Log.d(TAG, "setLastModified success "+isSet);
                } else if(file.syncType == FileInfo.SYNC_TYPE.UP){
                	//Upload
                	Calendar c = Calendar.getInstance();
                	c.setTimeInMillis(file.createDate);
                	Log.d(TAG, "Sync Up  : "+file.createDate+"/"+c.getTime()+"/"+file.rev);
                	InputStream inputStream = new FileInputStream(localFile);
                	try {
    	                // The target path is remotePath plus '/' plus the name, e.g. "/words" and
    	                // "a.txt" give "/words/a.txt". OVERWRITE replaces any existing remote
    	                // file, and the client-modified time comes from the entry's local
    	                // createDate.
    	                mDbxClient.files().uploadBuilder(remotePath+"/"+file.fileName)
    	                    .withMode(WriteMode.OVERWRITE)
    	                    .withClientModified(c.getTime())
    	                    .uploadAndFinish(inputStream);
                	} finally {
                	    inputStream.close();
                	}
    	            syncCount++;
    	            
                }
               
            }

            return syncCount;

        } catch (IOException e) {

    		// Any caught exception abandons the remaining entries. Files already transferred stay
    		// transferred, but their count is dropped in favor of -1.
    		Log.d(TAG, "IOException "+e.getMessage());
            e.printStackTrace();

        } catch (DbxException e) {
    		Log.d(TAG, "DbxException "+e.getMessage());
            e.printStackTrace();
        }catch (IllegalArgumentException e) {
    		Log.d(TAG, "IllegalArgumentException "+e.getMessage());
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onSyncComplete(result);
        }
    }
}
