package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Stand-in for the file and account servers: the Daum wordbook .xls download (wordbook.daum.net,
 * from data/daum_wordbooks.tsv), the Dropbox API v2 calls of ListFolderTask and SyncFileTask
 * (api/content.dropboxapi.com: list_folder, upload, download; files kept in memory, seeded from
 * data/dropbox.tsv), the user registration (api.example RegUser.php) and a profile picture.
 */
final class FilesEndpoints {

    /** The stand-in Dropbox app folder: path_lower to file. */
    private static final Map<String, DbxFile> DROPBOX = new ConcurrentHashMap<>();
    private static final Set<String> USERS = ConcurrentHashMap.newKeySet();
    private static int revs;

    static final class DbxFile {
        String name;
        byte[] data;
        Date clientModified, serverModified;
        String rev;
    }

    static void register() {
        try {
            for (String[] r : StandInServer.tsv("dropbox.tsv")) put(r[0], xls(r[2]), utc().parse(r[1]));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the wordbook of that id as .xls: header row, then word, phonetic, meaning, memo, memorised
        StandInServer.Handler daum = req -> {
            byte[] xls = xls(req.param("id"));
            return xls == null ? StandInServer.Reply.notFound() : new StandInServer.Reply(200, "application/vnd.ms-excel", xls);
        };
        StandInServer.route("/open/wordbook.xls", daum);
        StandInServer.route("/my/wordbook.xls", daum);

        StandInServer.route("/2/files/list_folder", req -> {
            // Accepts any Authorization header longer than the word Bearer, whatever the token,
            // whereas Dropbox answers with this 401 to a token it does not recognise.
            if (token(req) == null) return unauthorized();
            List<Object> entries = new ArrayList<>();
            // Lists every stored file and ignores the request body with its path, whereas Dropbox
            // lists only the entries of the requested folder.
            for (DbxFile f : DROPBOX.values()) entries.add(meta(f));
            return StandInServer.Reply.json(map("entries", entries, "cursor", "c" + entries.size(), "has_more", false));
        });
        StandInServer.route("/2/files/upload", req -> {
            if (token(req) == null) return unauthorized();
            JsonObject arg = arg(req);
            String path = arg.get("path").getAsString();
            Date modified = arg.has("client_modified") ? utc().parse(arg.get("client_modified").getAsString(), new ParsePosition(0)) : new Date();
            // Only the name after the last slash is kept, so every upload lands in the root
            // folder, while Dropbox stores the file at the full path given.
            return StandInServer.Reply.json(meta(put(path.substring(path.lastIndexOf('/') + 1), req.body, modified)));
        });
        StandInServer.route("/2/files/download", req -> {
            if (token(req) == null) return unauthorized();
            DbxFile f = DROPBOX.get(arg(req).get("path").getAsString().toLowerCase());
            if (f == null) return new StandInServer.Reply(409, "application/json",
                    "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}".getBytes(StandardCharsets.UTF_8));
            StandInServer.Reply r = new StandInServer.Reply(200, "application/octet-stream", f.data);
            r.headers.put("Dropbox-API-Result", new Gson().toJson(meta(f)));
            return r;
        });

        // [{isSuccess, rtnCode, msg}]: 1 a new user, 0 one already registered, -1 no e-mail address
        StandInServer.route("/voapod/rest/eb/RegUser.php", req -> {
            String ui = req.param("ui");
            if (ui == null || !ui.contains("@")) return StandInServer.Reply.json(new Object[] {map("isSuccess", "N", "rtnCode", -1, "msg", "invalid user")});
            boolean added = USERS.add(ui.toLowerCase());
            return StandInServer.Reply.json(new Object[] {map("isSuccess", "Y", "rtnCode", added ? 1 : 0, "msg", added ? "registered" : "updated")});
        });
        // a profile picture: a 64 x 64 PNG in one colour taken from the name u
        StandInServer.route("/photo.png", req -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(String.valueOf(req.param("u")).hashCode() & 0xffffff).getRGB();
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new StandInServer.Reply(200, "image/png", out.toByteArray());
        });
    }

    private static synchronized DbxFile put(String name, byte[] data, Date clientModified) {
        DbxFile f = new DbxFile();
        f.name = name;
        f.data = data;
        f.clientModified = new Date(clientModified.getTime() / 1000 * 1000);
        f.serverModified = new Date();
        f.rev = String.format("%09x", 0x100 + ++revs);
        DROPBOX.put("/" + name.toLowerCase(), f);
        return f;
    }

    /**
     * Has no content_hash field, which Dropbox returns in the metadata of every file.
     */
    private static Map<String, Object> meta(DbxFile f) {
        SimpleDateFormat utc = utc();
        return map(".tag", "file", "name", f.name, "id", "id:" + f.name.hashCode(), "path_lower", "/" + f.name.toLowerCase(),
                "path_display", "/" + f.name, "client_modified", utc.format(f.clientModified),
                "server_modified", utc.format(f.serverModified), "rev", f.rev, "size", f.data.length);
    }

    private static String token(StandInServer.Req req) {
        String auth = req.headers.getFirst("Authorization");
        return auth == null || auth.trim().length() <= "Bearer".length() ? null : auth.substring(7).trim();
    }

    private static StandInServer.Reply unauthorized() {
        return new StandInServer.Reply(401, "application/json",
                "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject arg(StandInServer.Req req) {
        return new Gson().fromJson(req.headers.getFirst("Dropbox-API-Arg"), JsonObject.class);
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** The rows of data/daum_wordbooks.tsv for this id as an .xls, null when there are none. */
    static byte[] xls(String id) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("wordbook");
        String[] head = {"단어", "발음기호", "뜻", "메모", "암기여부"};
        HSSFRow row = sheet.createRow(0);
        for (int c = 0; c < head.length; c++) row.createCell(c).setCellValue(head[c]);
        for (String[] r : StandInServer.tsv("daum_wordbooks.tsv")) {
            if (!r[0].equals(id)) continue;
            row = sheet.createRow(sheet.getLastRowNum() + 1);
            for (int c = 1; c < r.length; c++) row.createCell(c - 1).setCellValue(r[c]);
        }
        if (sheet.getLastRowNum() == 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
