package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the daily quiz servers (quiz.example, quiz-api.example) from data/quiz.tsv and for
 * the expression study server (quiz-server.example) from data/expressions.tsv. Registered scores
 * are kept in memory and listed with the seeded ones.
 */
final class QuizEndpoints {

    private static final List<String[]> REGISTERED = new ArrayList<>();

    static void register() {
        // {data:[{quiz_id, quiz_name, quiz_status}]}
        StandInServer.route("/voapod/rest/WTQuizInfoList.php", req -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] r : rows("quiz")) data.add(map("quiz_id", r[1], "quiz_name", r[2], "quiz_status", r[3]));
            return StandInServer.Reply.json(map("data", data));
        });
        // {data:[{quiz_num, answer_num, mean, exam1..exam4}]} of one quiz
        StandInServer.route("/voapod/rest/WTQuizList.php", req -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] r : rows("question")) {
                if (r[1].equals(req.param("quizId"))) data.add(map("quiz_num", Integer.parseInt(r[2]),
                        "answer_num", Integer.parseInt(r[3]), "mean", r[4], "exam1", r[5], "exam2", r[6], "exam3", r[7], "exam4", r[8]));
            }
            return StandInServer.Reply.json(map("data", data));
        });
        // {data:[{quiz_id, user_id, user_comment, score_second, score_duration}]}: fastest first
        StandInServer.route("/voapod/rest/WTQuizScoreList.php", req -> {
            List<String[]> scores = new ArrayList<>();
            for (String[] r : rows("score")) scores.add(new String[] {r[1], r[2], r[3], r[4], r[5]});
            synchronized (REGISTERED) {
                scores.addAll(REGISTERED);
            }
            scores.sort(Comparator.comparingInt(s -> Integer.parseInt(s[3])));
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] s : scores) {
                if (s[0].equals(req.param("quizId"))) data.add(map("quiz_id", s[0], "user_id", s[1],
                        "user_comment", s[2], "score_second", Integer.parseInt(s[3]), "score_duration", s[4]));
            }
            return StandInServer.Reply.json(map("data", data));
        });
        // POST quizId, userId, comment, score, duration: [{isSuccess, rtnCode, msg}], rtnCode < 0 refused
        StandInServer.route("/voapod/rest/WTQuizScoreReg.php", req -> {
            boolean known = false;
            for (String[] r : rows("quiz")) known |= r[1].equals(req.param("quizId")) && r[3].equals("0");
            String user = req.param("userId"), score = req.param("score");
            if (!"POST".equals(req.method) || !known || user == null || user.isEmpty() || score == null || !score.matches("\\d+")) {
                return StandInServer.Reply.json(new Object[] {map("isSuccess", "N", "rtnCode", -1, "msg", "등록할 수 없는 기록입니다.")});
            }
            synchronized (REGISTERED) {
                REGISTERED.add(new String[] {req.param("quizId"), user, String.valueOf(req.param("comment")), score,
                        String.valueOf(req.param("duration"))});
            }
            return StandInServer.Reply.json(new Object[] {map("isSuccess", "Y", "rtnCode", 0, "msg", "ok")});
        });
        // {data:[{_id, expression, mean}]}: every expression, whatever the study type st
        StandInServer.route("/voapod/rest/GMPExpQuestionList.php", req -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (String[] r : StandInServer.tsv("expressions.tsv")) data.add(map("_id", Integer.parseInt(r[0]), "expression", r[1], "mean", r[2]));
            return StandInServer.Reply.json(map("data", data));
        });
        // the sound of a listed expression: a short tone; 404 otherwise
        StandInServer.route("/voapod/rest/GMPExpSound.php", req -> {
            for (String[] r : StandInServer.tsv("expressions.tsv")) {
                if (r[0].equals(req.param("m"))) return new StandInServer.Reply(200, "audio/wav", DicEndpoints.tone(r[1]));
            }
            return StandInServer.Reply.notFound();
        });
    }

    private static List<String[]> rows(String kind) throws java.io.IOException {
        List<String[]> rows = new ArrayList<>();
        for (String[] r : StandInServer.tsv("quiz.tsv")) if (r[0].equals(kind)) rows.add(r);
        return rows;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
