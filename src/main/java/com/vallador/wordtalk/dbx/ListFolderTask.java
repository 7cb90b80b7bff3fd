package com.vallador.wordtalk.dbx;

import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Background task that lists a Dropbox folder ("" is the app folder's root) and reports the
 * result or the error to the callback on the main thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private static final String TAG = "ListFolderTask";
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);
        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            return mDbxClient.files().listFolder(params[0]);
        } catch (Exception e) {
            Log.d(TAG, "listFolder failed " + e.getMessage());
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }
}
