package com.vallador.wordtalk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WordbookDivideActivity
        extends PreferenceActivity {

    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. When false, settings are shown
     * as a master/detail two-pane view on tablets. When true, a single pane is
     * shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    private final String TAG = "WordbookDivideActivity";
    private static Context mContext;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the stored value is not among the entries,
                // which clears the summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                // Looks up the new-folder input while the folder list changes; the result is not
                // used here.
                if (preference.getKey().equals("key_folder_name")) {
                    // Relies on mContext being the current WordbookDivideActivity; any other
                    // context would make this cast fail.
                    PreferenceActivity parent = (PreferenceActivity) mContext;
                    EditTextPreference subPref = (EditTextPreference) parent.findPreference("key_new_folder_name_input");
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the list view sits three parents below a LinearLayout in the platform preference
        // layout; if that nesting differs this cast fails at startup.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_setting, root, false);
        // Index 0 puts the toolbar above the preference list instead of below it.
        root.addView(bar, 0); // insert at top

        Drawable backIcon = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        backIcon.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);

        bar.setNavigationIcon(backIcon);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bar.setTitle(getString(R.string.lb_activity_wordbook_divide));

        // Stored statically so the static summary listener and the fragment can reach this
        // activity; it is overwritten by each new instance.
        mContext = this;

        // 어떤 단어장을 나누기할지 넘어옴
        Bundle extras = this.getIntent().getExtras();
        // Preselects the wordbook passed by the caller by writing it into the preference the list
        // reads, before the screen is built in onPostCreate.
        if (extras != null) {
            String wordbook = extras.getString("wordbook");
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("key_divide_wordbook_name", wordbook);
            // commit writes synchronously, so the value is stored before
            // setupSimplePreferencesScreen binds summaries from it.
            editor.commit();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void invalidateHeaders() {
        super.invalidateHeaders();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the general fragment may be loaded by name, which restricts which fragment classes
        // the headers can launch.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate so the toolbar is already inserted when the preferences and footer
        // button are added.
        setupSimplePreferencesScreen();
    }

    private void setWordbookList() {
        DBMaster db = new DBMaster(this);
        db.open();
        ArrayList<String> wList = db.getWordbookList();
        db.close();

        // 단어장 선택 리스트뷰 설정
        String[] wb = wList.toArray(new String[wList.size()]);
        ListPreference listPreference = (ListPreference) this.findPreference("key_divide_wordbook_name");
        listPreference.setEntries(wb);
        listPreference.setEntryValues(wb);
    }

    private void setFolderList() {
        DBMaster db = new DBMaster(this);
        db.open();
        ArrayList<WordInfo> wList = db.getFolderkList();
        db.close();

        // Drops the leading "전체" entry that getFolderkList always puts first and puts the "새폴더"
        // entry in its place.
        wList.remove(0); // 첫 폴더 빼고
        // The "새폴더" label doubles as a sentinel value that execDivide checks to decide whether to
        // use the typed folder name.
        wList.add(0, new WordInfo("새폴더", null, null, null));

        String[] fol = new String[wList.size()];
        int i = 0;
        for (WordInfo info : wList) {
            fol[i++] = info.wordbook;
        }

        ListPreference folder = (ListPreference) this.findPreference("key_folder_name");
        folder.setEntries(fol);
        folder.setEntryValues(fol);
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device runs an API level below Honeycomb, if the device
     * doesn't have an extra-large screen, or if the flag
     * {@link #ALWAYS_SIMPLE_PREFS} is changed to force the simple UI.
     */
    private static boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout so only the size class is compared against
        // XLARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    private void setupSimplePreferencesScreen() {
        // In two-pane mode the fragment builds these preferences instead, so doing it here too
        // would duplicate them.
        if (!isSimplePreferences(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.wordbook_divide_setting);

        ListView root = this.getListView();
        Button btn_divide = new Button(this);
        btn_divide.setText("나누기");
        btn_divide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execDivide();
            }
        });
        // The footer is added before setWordbookList and setFolderList, so the button appears even
        // while the lists are being filled.
        root.addFooterView(btn_divide);
        // 단어장 선택 리스트뷰 설정
        setWordbookList();
        // 폴더 선택, 새폴더 설정
        setFolderList();

        bindPreferenceSummaryToValue(findPreference("key_divide_wordbook_name"));
        bindPreferenceSummaryToValue(findPreference("key_divide_word_cnt"));
        bindPreferenceSummaryToValue(findPreference("key_folder_name"));
        bindPreferenceSummaryToValue(findPreference("key_new_folder_name_input"));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.setting_wordbook_divide_header, target);
        }
    }

    /**
     * Binds a preference's summary to its value, so that the summary is
     * updated whenever the value changes.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    private void execDivide() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String wordbook = sp.getString("key_divide_wordbook_name", null);
        // The word count is kept as a string preference; a non-numeric value makes parseInt throw
        // here, and 5 is used only when the key is absent.
        final int cnt = Integer.parseInt(sp.getString("key_divide_word_cnt", "5"));
        final boolean isRandom = sp.getBoolean("key_divide_random", false);
        String selectedFolder = sp.getString("key_folder_name", null);
        String newFolder = sp.getString("key_new_folder_name_input", null);

        if (TextUtils.isEmpty(wordbook)) {
            Toast.makeText(mContext, "단어장을 선택하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the new-folder entry is chosen, a non-empty typed name is required; otherwise the
        // selected existing folder name is used as-is.
        if (selectedFolder != null && selectedFolder.equals("새폴더")) {
            if (TextUtils.isEmpty(newFolder)) {
                Toast.makeText(mContext, "새 폴더명을 입력하세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            newFolder = selectedFolder;
        }

        final DBMaster db = new DBMaster(mContext);

        // The dialog covers the screen while the divide runs, and dismissing it closes the
        // activity with RESULT_OK.
        final TransparentDialog dialog = new TransparentDialog(mContext);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.show();

        // Copied to a final local because newFolder is reassigned above and cannot be captured by
        // the inner Runnable.
        final String divideFolder = newFolder;
        // The database work runs off the UI thread so the dialog can show; the worker thread
        // dismisses the dialog when the divide finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.open();
                db.divideWordbook(divideFolder, wordbook, isRandom, cnt);
                db.close();

                dialog.dismiss();
            }
        }).start();
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        WordbookDivideActivity parentAtivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.wordbook_divide_setting);

            // Kept so the footer button can call back into the activity's execDivide.
            this.parentAtivity = ((WordbookDivideActivity) getActivity());

            DBMaster db = new DBMaster(mContext);
            db.open();
            ArrayList<String> wList = db.getWordbookList();
            db.close();

            // 단어장 선택 리스트뷰 설정
            String[] wb = wList.toArray(new String[wList.size()]);
            ListPreference listPreference = (ListPreference) findPreference("key_divide_wordbook_name");
            listPreference.setEntries(wb);
            listPreference.setEntryValues(wb);

            // 폴더 선택, 새폴더 설정
            db.open();
            ArrayList<WordInfo> fList = db.getFolderkList();
            db.close();

            // Same rule as setFolderList: the leading "전체" entry is replaced by the "새폴더" entry.
            fList.remove(0); // 첫 폴더 빼고
            fList.add(0, new WordInfo("새폴더", null, null, null));

            String[] fol = new String[fList.size()];
            int i = 0;
            for (WordInfo info : fList) {
                fol[i++] = info.wordbook;
            }

            ListPreference folder = (ListPreference) findPreference("key_folder_name");
            folder.setEntries(fol);
            folder.setEntryValues(fol);

            bindPreferenceSummaryToValue(findPreference("key_divide_wordbook_name"));
            bindPreferenceSummaryToValue(findPreference("key_divide_word_cnt"));
            bindPreferenceSummaryToValue(findPreference("key_folder_name"));
            bindPreferenceSummaryToValue(findPreference("key_new_folder_name_input"));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The footer is attached here because the fragment's list view exists only once its
            // view has been created.
            ListView root = (ListView) getView().findViewById(android.R.id.list);

            Button btn_divide = new Button(mContext);
            btn_divide.setText("나누기");
            btn_divide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against the fragment being attached to an activity that did not set
                    // this reference.
                    if (parentAtivity != null) {
                        parentAtivity.execDivide();
                    }
                }
            });
            root.addFooterView(btn_divide);
        }

    }


}
