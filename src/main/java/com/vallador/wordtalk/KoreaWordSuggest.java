/*
 * Shows dictionary entries that match a keyword passed in by the caller, and returns the entry the
 * user taps. onCreate reads the keyword, wires the list and calls getData, which shows a loading
 * dialog and sends an HTTP GET. The OkHttp callback fills mWordList and then dismisses or cancels
 * the dialog. The dialog's dismiss listener calls setData, which builds the adapter over
 * mWordList. Dismissing the dialog is the hand-off between the network reply and the list, and
 * mWordList is the state they share.
 */
package com.vallador.wordtalk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KoreaWordSuggest extends AppCompatActivity {

    private String TAG = "KoreaWordSuggest";

    Context mContext;
    private MyAdapter mAdapter;
    private ArrayList<WordInfo> mWordList;
    ListView mListView;

    String mKeyword;

    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        // setStatusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set. When
        // both the themed colour and the navigation bar are black, the flag is cleared and the
        // system draws its own bars; any other colour sets the flag so the themed colour shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            int clr = getResources().getColor(R.color.statusbar_color);
            if(clr==Color.BLACK && window.getNavigationBarColor()==Color.BLACK) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            window.setStatusBarColor(clr);
        }
        setContentView(R.layout.activity_korea_word_suggest);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The keyword arrives under KEW_SEARCH_WORD and also becomes the title; getData builds
            // its query from it, so it is read before getData runs.
            mKeyword = bundle.getString("KEW_SEARCH_WORD");
            setTitle(mKeyword);
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        init();
        getData();
    }

    private void init()
    {
        mListView = (ListView) findViewById(android.R.id.list);
        // Tapping a row hands the chosen word back under the same KEW_SEARCH_WORD key with
        // RESULT_OK and closes the screen. The position indexes mWordList directly because the
        // adapter rows follow that list in order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View v, int position, long id) {

                String word = mWordList.get(position).word;

                Bundle bundle = new Bundle();
                bundle.putString("KEW_SEARCH_WORD", word);
                Intent result = new Intent();
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    void getData()
    {
        // The keyword is URL-encoded as UTF-8, so spaces and Korean letters become percent escapes
        // in the query string.
        String encodedKeyword = null;
        try {
            encodedKeyword = URLEncoder.encode(mKeyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "http://api.example/voapod/rest/WTDicKorea.php?keyword=" + encodedKeyword;

        pd = new TransparentDialog(mContext);
        pd.show();
        // This listener is the only path to setData. Each outcome of the request below ends by
        // dismissing or cancelling pd, and a cancelled dialog is also dismissed, so the listener
        // runs either way.
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setData();
            }
        });

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // No reply came (no connection, timeout): say so and close the loading dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "검색 실패. 네트워크 상태등을 확인해 주세요.", Toast.LENGTH_LONG).show();
                        // mWordList is not assigned on this path, so on the first request it is
                        // still null and setData leaves the list without an adapter.
                        pd.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // A fresh list is made before the status check. A non-2xx reply or a parse error
                // therefore leaves an empty or partly filled list, which setData still shows
                // instead of returning early.
                mWordList = new ArrayList<>();
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // The reply must be an object whose data array holds objects with word and
                        // mean2 strings; an array of two such objects yields two rows. A missing
                        // key throws JSONException and ends the loop, keeping the entries already
                        // added.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            for (int ii = 0; ii < jsonArray.length(); ii++) {
                                JSONObject obj = jsonArray.getJSONObject(ii);
                                String word = obj.getString("word");
                                String mean = obj.getString("mean2");
                                // Only the word and its mean2 text are filled in; the first and
                                // last constructor arguments are null.
                                mWordList.add(new WordInfo(null, word, mean, null));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(pd != null)
                            pd.cancel();
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        if(pd != null)
                            pd.cancel();
                    }
                    if(pd != null)
                        pd.dismiss();

                } else {
                    pd.dismiss();
                }
            }
        });
    }

    TransparentDialog pd = null;

    private void setData() {
        // A null list means no reply was parsed, so the list is left as it was. With zero entries,
        // the tv_empty view shows in place of the rows.
        if (mWordList == null)
            return;

        mAdapter = new MyAdapter(R.layout.korea_word_suggest_listitem);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.tv_empty));
    }

    class ViewHolder {
        TextView tv_word;
        TextView tv_mean;
    }

    class MyAdapter extends BaseAdapter {
        private int layout = -1;
        private LayoutInflater inflater;

        public MyAdapter(int layout) {
            this.layout = layout;
            inflater = LayoutInflater.from(mContext);
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, which skips the findViewById
            // lookups; only the text is reset for the new position.
            if(convertView == null) {
                convertView = inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.tv_word = (TextView)convertView.findViewById(R.id.tv_word);
                holder.tv_mean = (TextView)convertView.findViewById(R.id.tv_mean);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            WordInfo info = mWordList.get(position);

            holder.tv_word.setText(info.word);
            holder.tv_mean.setText(info.mean);

            return convertView;
        }
        @Override
        public int getCount() {
            return mWordList.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The Up arrow reports RESULT_CANCELED so the caller knows no word was chosen.
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
