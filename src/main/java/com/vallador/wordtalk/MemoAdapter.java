/*
 * Binds a list of WordInfo entries to list rows, each showing the word, its meaning, its memo and
 * an optional picture from the media folder. Row buttons toggle a completed flag in the database,
 * pass taps to a registered listener, play the word's sound, open a web dictionary or open an
 * edit/delete/share menu. Sound plays from a local mp3 if one exists; otherwise it is downloaded
 * with OkHttp and saved, and text-to-speech is used if the download fails. Deletions and
 * completion changes update the database and the shared wordInfos list together, then call
 * notifyDataSetChanged; the owner calls onDestroy to shut down the TTS engine.
 */
package com.vallador.wordtalk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallador.wordtalk.common.WordSoundManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Passes itself to the TextToSpeech constructor as the init listener, so onInit runs once the
 * engine has started.
 */
public class MemoAdapter extends BaseAdapter implements TextToSpeech.OnInitListener {
    private String TAG = "MemoAdapter";

    private Context context;
    private int layout;
    private LayoutInflater inflater;
    private ArrayList<WordInfo> wordInfos;
    /**
     * Holds at most one player at a time; playSound releases the previous one before creating the
     * next.
     */
    MediaPlayer mPlayer;
    private TextToSpeech tts;
    /**
     * Static, so each newly constructed MemoAdapter replaces the helper used by every instance.
     */
    private static DBMaster dbhelper;
    /**
     * Image, difficult and important taps call this without a null check, so it must be set before
     * rows are tapped.
     */
    private onButtonClickListener listener;
    private MyHelper myHelper = null;
    /**
     * When false, row pictures are hidden even if the png exists; starts true.
     */
    private boolean mIsShowImage = true;

    public void setOnButtonClickListener(onButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the tapped view together with that row's WordInfo; the view's id tells the receiver
     * which button was pressed.
     */
    public interface onButtonClickListener {
        void onClick(View v, WordInfo wordInfo);
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        TextView tv_title;
        TextView tv_content;
        ImageView iv_image;
        TextView tv_memo;
        ImageView btn_diff;
        ImageView btn_impo;
        ImageView btn_image;
        ImageView btn_complete;
        ImageView btn_sound;
        ImageView btn_more;
        ImageView btn_webDic;
    }

    /**
     * Keeps the caller's list by reference, so removals and check_yn changes made here are visible
     * to the caller.
     */
    public MemoAdapter(Context context, int layout, ArrayList<WordInfo> wordInfos) {
        this.context = context;
        this.layout = layout;
        this.inflater = LayoutInflater.from(context);
        this.wordInfos = wordInfos;

        dbhelper = new DBMaster(context);
        myHelper = new MyHelper(context, dbhelper);

        // TTS 인스턴스 생성
        tts = new TextToSpeech(context, this);
    }

    @Override
    public int getCount() {
        return wordInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getItemStatus(int position) {
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder built once.
        if (convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            holder.tv_content = convertView.findViewById(R.id.tv_content);
            holder.tv_memo = convertView.findViewById(R.id.tv_memo);
            holder.iv_image = convertView.findViewById(R.id.iv_image);
            holder.btn_image = convertView.findViewById(R.id.btn_image);
            holder.btn_diff = convertView.findViewById(R.id.btn_go_diff_memorize);
            holder.btn_impo = convertView.findViewById(R.id.btn_go_important);
            holder.btn_complete = convertView.findViewById(R.id.btn_complete);
            holder.btn_sound = convertView.findViewById(R.id.btn_sound);
            holder.btn_more = convertView.findViewById(R.id.btn_more);
            holder.btn_webDic = convertView.findViewById(R.id.btn_web_dic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final WordInfo wordInfo = wordInfos.get(position);
        final String word = wordInfo.word;
        String mean = wordInfo.mean;
        String memo = wordInfo.memo;
        final String complete = wordInfo.check_yn;
        // The picture path is the media folder plus the word and ".png"; for the word "apple" that
        // is NO_MEDIA_PATH/apple.png, decoded again on each bind.
        String str_image = Main2.NO_MEDIA_PATH+"/"+wordInfo.word + ".png";
        File f_image = new File(str_image);
        // The GONE branch matters because a recycled row may still show the previous word's
        // picture.
        if (f_image.exists() && mIsShowImage) {
            Bitmap bm = BitmapFactory.decodeFile(str_image);
            holder.iv_image.setImageBitmap(bm);
            holder.iv_image.setVisibility(View.VISIBLE);
        }
        else
            holder.iv_image.setVisibility(View.GONE);

        holder.tv_title.setText(word);
        holder.tv_content.setText(mean);
        holder.tv_memo.setText(memo);

        Drawable drawable;
        // check_yn must be non-null; only "Y" shows the checked icon, and any other value shows
        // the grey one.
        if (complete.equals("Y"))
            drawable = context.getResources().getDrawable(R.drawable.ic_check_on_48);
        else
            drawable = context.getResources().getDrawable(R.drawable.ic_check_off_48_gray);
        holder.btn_complete.setImageDrawable(drawable);

        // Each button's state comes from whether the word already exists in the difficult or
        // important wordbook.
        myHelper.setButtonState(holder.btn_diff, myHelper.isExistWord(MyHelper.DIFF_WORDBOOK_NAME, word));
        myHelper.setButtonState(holder.btn_impo, myHelper.isExistWord(MyHelper.IMPO_WORDBOOK_NAME, word));

        // Listeners are set again on every bind so they capture this row's wordInfo and position,
        // not those of the row the view was recycled from.
        holder.iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, wordInfo);
            }
        });

        holder.btn_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, wordInfo);
            }
        });

        holder.btn_diff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, wordInfo);
            }
        });

        holder.btn_impo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, wordInfo);
            }
        });

        // Flips the flag that was captured at bind time, writes it to the database and the list,
        // then rebinds; the rebind captures the new value, so repeated taps alternate Y, N, Y.
        holder.btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dbhelper.open();
                if (complete.equals("Y")) {
                    dbhelper.markComplete(wordInfo, "N");
                    wordInfos.get(position).check_yn = "N";
                    notifyDataSetChanged();
                } else {
                    dbhelper.markComplete(wordInfo, "Y");
                    wordInfos.get(position).check_yn = "Y";
                    notifyDataSetChanged();
                }
            }
        });

        holder.btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreQuickAction(v, position);
            }
        });

        holder.btn_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound(word);
            }
        });

        // TextUtils.isEmpty also covers null, so a null word is sent to the dictionary as an empty
        // search.
        holder.btn_webDic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String word_to_search = word;
                if (TextUtils.isEmpty(word))
                    word_to_search = "";

                Intent intent = new Intent(context, WebDic.class);
                intent.putExtra("search_word", word_to_search);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Parses _id as an integer to delete the database row, then removes the list entry at that
     * index; a non-numeric id throws before the list changes. Always returns 0.
     */
    public int deleteItme(int item_position) {
        WordInfo wordInfo = wordInfos.get(item_position);

        // 데이트베이스 처리
        dbhelper.open();
        dbhelper.deleteRow(Integer.parseInt(wordInfo._id));
        wordInfos.remove(item_position);
        notifyDataSetChanged();

        return 0;
    }

    /**
     * Case-insensitive prefix search returning the first match; with ["Apple", "banana"], "BA"
     * gives 1. No match also gives 0, as does an empty text, which matches the first entry.
     */
    public int searchWord(String text) {
        int founded_pos = 0;
        for(int i=0; i<wordInfos.size(); i++) {
            if (wordInfos.get(i).word.toLowerCase().startsWith(text.toLowerCase())) {
                founded_pos = i;
                break;
            }
        }
        return founded_pos;
    }

    /**
     * Exact, case-sensitive match; returns -1 when no entry has that word.
     */
    public int findWord(String word) {
        int founded_pos = -1;
        for(int i=0; i<wordInfos.size(); i++) {
            if (wordInfos.get(i).word.equals(word)) {
                founded_pos = i;
                break;
            }
        }
        return founded_pos;
    }

    /**
     * Rebinding every visible row applies the new setting at once.
     */
    public void setIsShowImage(boolean isShowImage) {
        mIsShowImage = isShowImage;
        notifyDataSetChanged();
    }

    private void playSound(final String word) {
        // Releasing first stops any sound that is still playing, so taps never overlap.
        releasePlayer();

        File f = new File(Main2.NO_MEDIA_PATH+"/"+word + ".mp3");
        if (f.exists()) {
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(Main2.NO_MEDIA_PATH+"/"+word + ".mp3");
                // prepare is synchronous on the local file; any failure is printed and nothing
                // plays.
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The sound URL comes from WordSoundManager; a network error goes to onFailure and a
            // non-success status to the else branch, and both fall back to TTS.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(WordSoundManager.getSoundUrl(word))
                    .build();
            // Runs off the main thread: the download finishes on an OkHttp worker thread, which
            // calls playSoundTTS itself but hands playSound back to the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    playSoundTTS(word);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The sound is written to a file of its own and then renamed, so a second
                        // download of the same word or a tap meanwhile never sees a partial file.
                        byte[] sound = response.body().bytes();
                        File part = File.createTempFile("sound", ".part", f.getParentFile());
                        FileOutputStream outputStream = new FileOutputStream(part);
                        outputStream.write(sound);
                        outputStream.flush();
                        outputStream.close();
                        part.renameTo(f);

                        // Calls back into playSound on the main thread once the file is written,
                        // so mPlayer is only touched there. The file now exists, so this second
                        // call takes the local-playback branch and does not download again.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playSound(word);
                            }
                        });
                    } else {
                        playSoundTTS(word);
                    }
                }
            });
        }
    }

    /**
     * Stops only a playing player, then releases it and clears the field, so a second call returns
     * early.
     */
    private void releasePlayer() {
        if (mPlayer == null)
            return;

        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * TTS로 텍스트를 읽는다
     */
    private void playSoundTTS(String txt2sound) {
        // QUEUE_FLUSH drops any queued speech as well, and the text itself serves as the utterance
        // id.
        if (tts != null && tts.isSpeaking())
            tts.stop();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, txt2sound);
        tts.speak(txt2sound, TextToSpeech.QUEUE_FLUSH, map);
    }

    private void showMoreQuickAction(View v, final int position) {
        // The item order must match the switch below: 0 edit, 1 delete, 2 send by KakaoTalk.
        final CharSequence[] items = {"편집", "삭제", "카카오톡 전송"};

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items);
        // Wrapping the context applies Main2.THEME_ALERT to this menu dialog only.
        Context contextAlert = new ContextThemeWrapper(context, Main2.THEME_ALERT);
        AlertDialog.Builder dialog = new AlertDialog.Builder(contextAlert);
        dialog.setTitle(wordInfos.get(position).word);
        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case 0:
                        // Opens the memo screen in update mode for this row's database id.
                        Intent intent = new Intent(context, Memo.class);
                        intent.putExtra("row_id", wordInfos.get(position)._id);	// 넘길 값을 담는다.
                        intent.putExtra("work_mode", "update");
                        context.startActivity(intent);			// 해당 액티비티를 실행!
                        break;
                    case 1:
                        confirmDelete(position);
                        break;
                    case 2:
                        myHelper.sendKakaotalk(wordInfos.get(position));
                        break;
                    default:
                }

                // The menu closes after any choice; delete then continues in its own confirmation
                // dialog.
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Not cancelable, so the user must press delete or cancel; the position was captured when the
     * menu opened and is removed from both the database and the list.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("삭제확인");
        builder.setMessage("삭제하시겠습니까?")
                .setCancelable(false)
                .setPositiveButton("삭제", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WordInfo wordInfo = wordInfos.get(position);
                        // 데이트베이스 처리
                        dbhelper.open();
                        dbhelper.deleteRow(Integer.parseInt(wordInfo._id));
                        wordInfos.remove(position);
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Registers an utterance listener once the engine is ready: the progress listener on API 15
     * and later, the completed listener on older versions. Both listeners are empty, so only a
     * failed registration is logged.
     */
    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int listenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {}
                @Override
                public void onError(String utteranceId) {}
                @Override
                public void onStart(String utteranceId) {}
            });
            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance progress listener");
            }
        } else {
            //noinspection deprecation
            int listenerResult = tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId) {
                }
            });
            if (listenerResult != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance completed listener");
            }
        }
    }

    /**
     * Stops any speech and shuts down the TTS engine.
     */
    public void onDestroy() {
        if (tts != null) {
            if (tts.isSpeaking())
                tts.stop();
            tts.shutdown();
        }
    }

}
