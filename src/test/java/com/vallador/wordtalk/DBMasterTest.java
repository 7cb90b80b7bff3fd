/*
 * Exercises DBMaster on a fresh database: it inserts words into two wordbooks, marks one word
 * complete, reads per-wordbook totals from selectWordbookList, and checks that selectWordbookA
 * returns only unmemorised words together with their phonetic.
 */
package com.vallador.wordtalk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBMasterTest {

    @Test
    public void storesWordsCountsWordbooksAndLeavesMemorisedOutOfStudy() {
        DBMaster db = new DBMaster(RuntimeEnvironment.getApplication());
        db.open();
        db.insertWord(new WordInfo("toeic", "apple", "사과", "N", null, null, null));
        db.insertWord(new WordInfo("toeic", "banana", "바나나", "N", null, "bəˈnɑːnə", null));
        db.insertWord(new WordInfo("daily", "cherry", "체리", "N", null, null, null));

        // apple becomes the one memorised word that the counts below expect.
        assertEquals(true, db.markComplete(new WordInfo("toeic", "apple", null, null)));

        ArrayList<WordInfo> books = db.selectWordbookList();
        assertEquals(2, books.size());
        // The test does not rely on the order of selectWordbookList, so it picks the toeic entry
        // by name.
        WordInfo toeic = books.get(0).wordbook.equals("toeic") ? books.get(0) : books.get(1);
        // In these summary rows, word holds the wordbook's total and mean its memorised count,
        // both as strings.
        assertEquals("2", toeic.word);   // total
        assertEquals("1", toeic.mean);   // memorised

        ArrayList<WordInfo> study = db.selectWordbookA("toeic", "_id");
        assertEquals(1, study.size());
        assertEquals("banana", study.get(0).word);
        assertEquals("bəˈnɑːnə", study.get(0).phonetic);

        // a word stored without phonetic keeps it empty, not the text "null"
        db.markComplete(new WordInfo("toeic", "apple", null, null), "N");
        assertEquals("", db.selectWordbookA("toeic", "_id").get(0).phonetic);
        db.close();
    }
}
