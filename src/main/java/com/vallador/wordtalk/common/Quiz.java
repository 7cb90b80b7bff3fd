package com.vallador.wordtalk.common;

public class Quiz {

    /**
     * TYPE_HEADER rows hold the question text in exam; TYPE_ITEM rows are answer choices.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    /**
     * SOLVED_NONE (-1) means not yet answered, as distinct from incorrect (0).
     */
    public static final int SOLVED_INCORRECT = 0,
            SOLVED_CORRECT = 1,
            SOLVED_NONE = -1;
    public int rowType = TYPE_HEADER;
    public int quizNum = -1;
    public String exam = null;
    public boolean isAnswer = false;
    public boolean isSelected = false;
    public int solvedState = SOLVED_NONE;


    public Quiz() {
    }

    public Quiz(int rowType, int quizNum, String exam, boolean isAnswer) {
        this.rowType = rowType;
        this.quizNum = quizNum;
        this.exam = exam;
        this.isAnswer = isAnswer;
        isSelected = false;   // 보기 선택 여부.
        solvedState = SOLVED_NONE;     // 문제 정답 여부
    }


}
