/*
 * Plain data holder for a quiz's identity, owner, status, comment and score.
 */
package com.vallador.wordtalk.common;

public class QuizInfo {
    public String quizId, quizName, userId, quizStatus,
	    userComment;
    public int scoreSecond;
    public String scoreDuration;
}
