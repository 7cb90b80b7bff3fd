package com.vallador.wordtalk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Settings of the background ("pop") study played by BackgroundPlayService: the same default
 * preference keys and defaults that BackgroundStudyActivity edits.
 */
public class PopStduySettings extends AppCompatActivity {

    private SharedPreferences myPref;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Main2.THEME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_study_settings);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("팝 학습 설정");

        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPref.edit();

        bindCheckBox(R.id.cbx_meanSound, "key_background_mean_sound", true);
        bindCheckBox(R.id.cbx_meanSound_tts, "key_background_mean_sound_use_tts", true);
        bindCheckBox(R.id.cbx_headset, "key_headset_detection", true);
        bindCheckBox(R.id.cbx_random, "key_background_random", false);
        bindCheckBox(R.id.cbx_spellReading, "key_background_spell_reading", false);

        // Position i of repeat_cnt_array means i repeats (0 unlimited), stored as a string.
        Spinner sp_repeatCnt = (Spinner) findViewById(R.id.sp_repeatCnt);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.repeat_cnt_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_repeatCnt.setAdapter(adapter);
        int pos = Integer.parseInt(myPref.getString("key_background_repeat_cnt", "3"));
        if (pos >= 0 && pos < adapter.getCount())
            sp_repeatCnt.setSelection(pos);
        sp_repeatCnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putString("key_background_repeat_cnt", String.valueOf(position));
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindCheckBox(int id, final String key, boolean def) {
        CheckBox cbx = (CheckBox) findViewById(id);
        cbx.setChecked(myPref.getBoolean(key, def));
        cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Spell reading is a pro feature, as in BackgroundStudyActivity: off and unstored unpaid.
                if (isChecked && buttonView.getId() == R.id.cbx_spellReading && !Main2.mIsPurchaseAdFree) {
                    Toast.makeText(PopStduySettings.this, "프로버전 기능입니다. 이기능을 이용하려면 업그레이드가 필요합니다.",
                            Toast.LENGTH_SHORT).show();
                    buttonView.setChecked(false);
                    return;
                }
                editor.putBoolean(key, isChecked);
                editor.commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
