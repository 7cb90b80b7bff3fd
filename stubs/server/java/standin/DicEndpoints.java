package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the dictionary, suggestion, Korean-to-English, sound and update servers
 * (dictionary.example, dicsuggest.example, api.example WTDicKorea, sound-server.example,
 * sound-host.example, updates.example), computed from data/words.tsv (word, phonetic, word_class,
 * meaning; one row per word class) and data/update.tsv (the latest versionCode).
 */
final class DicEndpoints {

    static void register() {
        // {data:[{word_class, mean2, phonetic}]}: every row of the word, empty when unknown
        StandInServer.route("/rest/DIC/dicSearch.php", req -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] r : StandInServer.tsv("words.tsv")) {
                if (r[0].equalsIgnoreCase(req.param("k").trim())) data.add(map("word_class", r[2], "mean2", r[3], "phonetic", r[1]));
            }
            return StandInServer.Reply.json(map("data", data));
        });
        // {data:[{word, mean}]}: words starting with k, first meaning of each
        StandInServer.route("/rest/DIC/searchSuggest.php", req -> {
            Map<String, Object> found = new LinkedHashMap<>();
            for (String[] r : StandInServer.tsv("words.tsv")) {
                if (r[0].toLowerCase().startsWith(req.param("k").toLowerCase()) && !found.containsKey(r[0])) {
                    found.put(r[0], map("word", r[0], "mean", r[3]));
                }
            }
            return StandInServer.Reply.json(map("data", new ArrayList<>(found.values())));
        });
        // {data:[{word, mean2}]}: words whose meaning holds the Korean keyword
        StandInServer.route("/voapod/rest/WTDicKorea.php", req -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] r : StandInServer.tsv("words.tsv")) {
                if (r[3].contains(req.param("keyword"))) data.add(map("word", r[0], "mean2", r[3]));
            }
            return StandInServer.Reply.json(map("data", data));
        });
        // the pronunciation of a listed word: a short tone whose pitch comes from the word; 404 otherwise
        StandInServer.route("/voapod/rest/WTSoundPro.php", req -> {
            for (String[] r : StandInServer.tsv("words.tsv")) {
                if (r[0].equalsIgnoreCase(req.param("m"))) return new StandInServer.Reply(200, "audio/wav", tone(r[0]));
            }
            return StandInServer.Reply.notFound();
        });
        // the update page: the versionCode as six digits after "com.vallador.wordtalk.vc="
        StandInServer.route("/m/post/view/id/2", req -> StandInServer.Reply.text("text/html", String.format(
                "<html><body><p>WordTalk latest version</p><p>com.vallador.wordtalk.vc=%06d</p></body></html>",
                Integer.parseInt(StandInServer.tsv("update.tsv").get(0)[0].trim()))));
    }

    /** A quarter second of 8 kHz 8-bit mono PCM in a WAV container, 300-900 Hz by the word. */
    static byte[] tone(String word) throws IOException {
        int rate = 8000, n = rate / 4;
        double hz = 300 + Math.floorMod(word.toLowerCase().hashCode(), 600);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        le(out, 36 + n, 4);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write("data".getBytes("US-ASCII"));
        le(out, n, 4);
        for (int i = 0; i < n; i++) out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
