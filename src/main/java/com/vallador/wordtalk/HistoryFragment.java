/*
 * Shows study history per day with a 30-day score, and lets the user select days to delete or to
 * turn into a review wordbook. Loading follows one pattern: a worker thread fills historyList from
 * DBMaster, then a Handler message or a ProgressDialog dismiss callback returns control to the
 * main thread, where setHistoryList pads the list with empty days, computes the score and rebuilds
 * the adapter. Row checks arrive through onChecked, which toggles the adapter's selection and
 * starts, retitles or ends a support ActionMode whose menu items act on the checked days. The
 * DBMaster is a static field replaced on each onCreateView.
 */
package com.vallador.wordtalk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class HistoryFragment extends Fragment implements StudyHistoryListAdapter.onCheckedListener {
    RelativeLayout mRoot = null;
    Context mContext;
    private ListView mListView = null;
    private StudyHistoryListAdapter adapter;
    private ArrayList<WordInfo> historyList;
    private Handler commonHandler;

    /**
     * Static, so it is shared by every instance of this fragment and replaced each time a view is
     * created.
     */
    public static DBMaster dbhelper = null;
    ActionMode mMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built and no load
        // starts.
        if(container == null)
            return null;

        mContext = getActivity();
        dbhelper = new DBMaster(mContext);

        mRoot = (RelativeLayout)inflater.inflate(R.layout.study_history_list, container, false);
        mListView = (ListView) mRoot.findViewById(android.R.id.list);

        init();

        return mRoot;
    }

    /**
     * Replaces historyList with the database rows. This runs on a worker thread, while
     * setHistoryList reads the result on the main thread.
     */
    private int getHistoryList() {
        dbhelper.open();

        historyList = dbhelper.selectHistory();

        dbhelper.close();

        return historyList.size();
    }

    /**
     * Inserts a placeholder row at index i for each of the last 90 days (i 0 is today) whose date
     * matches no row's wordbook, then sums the first 30 rows into the WTQ score and rebuilds the
     * list.
     */
    private int setHistoryList() {
        long now = System.currentTimeMillis();

        for(int i=0;i<90;i++) {
            // Steps back i whole days from now; the date is formatted as year-month-day so it can
            // be compared with wordbook, which holds each history row's day.
            long dayMillis = now - (1000L * 60 * 60 * 24 * i);
            Time t = new Time();
            t.set(dayMillis); // time is in milliseconds
            String studyday = t.format("%Y-%m-%d");

            boolean flag = false;
            // A linear scan per day, so up to 90 times the list size comparisons.
            for(int j=0;j<historyList.size();j++){
                WordInfo winfo = historyList.get(j);

                if(winfo.wordbook.equals(studyday)) {
                    flag = true;
                    break;
                }
            }

            if(flag == false) {
                historyList.add(i, new WordInfo(studyday, "0", "0", "N", "0"));
            }
        }

        int solveProblems = 0;
        int totalProblems = 0;
        int totalMistakes = 0;
        // Only the first 30 rows count. Each of them must hold integer strings in user, word and
        // mean, since parseInt throws NumberFormatException otherwise.
        for(int i=0; i<historyList.size(); i++) {
            if(i>=30) break;

            WordInfo winf = historyList.get(i);
            solveProblems += Integer.parseInt(winf.user);
            totalProblems += Integer.parseInt(winf.word);
            totalMistakes += Integer.parseInt(winf.mean);
        }

        int wtq = 0;
        if(totalProblems > 0) {
            // All operands are int and evaluated left to right, so each division truncates before
            // Math.round sees the result: mistakes 12, solved 50, total 40 gives 600, then 15,
            // then 150, then 5.
            wtq = Math.round(totalMistakes * solveProblems / totalProblems * 10 / 30);
        }

        TextView tv_wtq_sum = (TextView) mRoot.findViewById(R.id.tv_wtq_sum);
        tv_wtq_sum.setText("최근 30일 WTQ : " + wtq);

        // A fresh adapter each time, so checks made in a previous adapter are not carried over.
        adapter = new StudyHistoryListAdapter(mContext, R.layout.study_history_list_item, historyList);
        adapter.setOnCheckedListener(this);
        mListView.setAdapter(adapter);

        // Restores the scroll position saved by deleteHistoryDays; skipped when the preferences
        // are not yet set.
        if(Main2.myPref != null)
            mListView.setSelection(Main2.myPref.getInt("studyHistory_selected_position",0) );

        return historyList.size();
    }


    private void deleteHistoryDays(final ArrayList<String> days) {
        // An empty selection only shows a toast; no dialog opens.
        if(days.size() < 1) {
            Toast.makeText(mContext, "선택된 항목이 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            if(Main2.editor != null) {
                // Saves the first visible row before deleting, so the rebuilt list can scroll back
                // there.
                Main2.editor.putInt("studyHistory_selected_position", mListView.getFirstVisiblePosition());
                Main2.editor.commit();
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            alert.setTitle("학습 history 삭제");
            alert.setMessage("학습 history를 삭제하시겠습니까?");

            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Shown before the worker starts; dismissing it from the worker fires
                    // onDismiss, which rebuilds the list.
                    final ProgressDialog pDialog = ProgressDialog.show(mContext, "", "잠시기다려 주세요.", true);
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dismiss callback runs on the main thread, so the list is rebuilt
                            // there after the background delete has reloaded historyList.
                            setHistoryList();
                        }
                    });

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!dbhelper.isOpen)
                                dbhelper.open();

                            for (int i = 0; i < days.size(); i++) {
                                dbhelper.deleteHistory(days.get(i));
                            }

                            // Reloads before dismissing, so onDismiss rebuilds from the list
                            // without the deleted days.
                            getHistoryList();

                            dbhelper.close();

                            pDialog.dismiss();
                        }
                    }).start();

                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Canceled.
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Rebuilding with a new adapter drops the checks even though nothing was
                    // deleted.
                    setHistoryList();
                }
            });

            alert.create().show();
        }
    }

    private void alertCreateReviewBook(final ArrayList<String> days) {
        if (days.size() < 1) {
            Toast.makeText(mContext, "선택된 항목이 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            final Dialog dialog = new Dialog(mContext);

            dialog.setContentView(R.layout.create_reviewbook);
            dialog.setTitle("복습단어장 만들기");
            dialog.setCancelable(true);

            Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
            final EditText et_wordbook_name = (EditText) dialog.findViewById(R.id.et_wordbook_name);
            final Spinner sp_option = (Spinner) dialog.findViewById(R.id.sp_option);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String wordbook_name = et_wordbook_name.getText().toString();
                    int selected = sp_option.getSelectedItemPosition();
                    // The values array runs parallel to the spinner entries; the selected position
                    // picks the integer string passed on as the option.
                    String[] option_array = getResources().getStringArray(R.array.create_reviewbook_option_values);

                    // An empty name keeps the dialog open with a toast; only a non-empty name
                    // creates the book and closes it.
                    if (wordbook_name.equals("") || (wordbook_name == null)) {
                        Toast.makeText(mContext, "복습단어장명을 입력하세요.", Toast.LENGTH_SHORT).show();
                    } else {
                        createReviewBook(dialog, days, wordbook_name, Integer.parseInt(option_array[selected]));
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        }
    }

    private void createReviewBook(final Dialog dialog, final ArrayList<String> days, final String wordBookName, final int option) {
        final ProgressDialog pDialog = ProgressDialog.show(mContext, "", "복습단어장을 만들고 있습니다. 잠시기다려 주세요.", true);
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Toast.makeText(mContext, "복습단어장이 만들어 졌습니다. '학습중인 단어장' 화면에서 확인하세요.", Toast.LENGTH_SHORT).show();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!dbhelper.isOpen)
                    dbhelper.open();

                dbhelper.createReviewBook(days, wordBookName, option);

                // Dismissing from the worker fires the toast listener, which runs on the main
                // thread.
                pDialog.dismiss();
            }
        }).start();
    }

    private void init() {
        // Only arg1 2 does work; 0 and 1 are accepted and ignored.
        commonHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.arg1) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        setHistoryList();
                        break;
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                int size = getHistoryList();

                // With zero rows no message is sent, so setHistoryList, its day padding and its
                // score never run and the list stays without an adapter.
                if (size > 0) {
                    Message msg = new Message();
                    msg.arg1 = 2;
                    commonHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void showActionMode() {
        // The current selection decides the outcome: at least one day starts the mode once and
        // updates its title with the count; none ends it.
        final ArrayList<String> days = adapter.getSelectDays();

        if (days.size() > 0) {
            if (mMode == null) {
                // The host activity must be Main2, or this cast throws ClassCastException.
                mMode = ((Main2) getActivity()).startSupportActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();

                        inflater.inflate(R.menu.menu_history_bottom, menu);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // The days checked now, not those when the mode started.
                        switch (item.getItemId()) {
                            case R.id.item_delete:
                                deleteHistoryDays(adapter.getSelectDays());
                                break;
                            case R.id.item_reivew_wordbook:
                                alertCreateReviewBook(adapter.getSelectDays());
                                break;
                        }

                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Runs whenever the mode ends, including from finishActionMode: all checks
                        // are cleared and mMode is nulled so the next check starts a new mode.
                        adapter.selectAll(false);
                        mMode = null;
                    }
                });
            }
            if (mMode != null)
                mMode.setTitle("" + days.size() + "개 선택");
        } else {
            finishActionMode();
        }
    }

    public void finishActionMode() {
        if (mMode != null) {
            // finish triggers onDestroyActionMode, which already nulls mMode; the assignment below
            // also covers the case where that callback does not run at once.
            mMode.finish();
            mMode = null;
        }
    }

    @Override
    public void onChecked(int position, View view) {
        // Toggles the tapped row, then lets showActionMode reread the whole selection.
        boolean flag = adapter.isChecked(position);
        adapter.setChecked(position, !flag);
        showActionMode();
    }

    @Override
    public void onDetach() {
        // Ends the action mode so it does not outlive this fragment's attachment to Main2.
        finishActionMode();
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
