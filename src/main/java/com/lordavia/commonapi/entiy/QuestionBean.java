/*
 * Read-only holder of one question and its answer, with an id, filled by reflection since it has
 * no setters.
 */
package com.lordavia.commonapi.entiy;

/**
 * A frequently asked question with its answer.
 */
public class QuestionBean {
    private String id;
    private String question;
    private String answer;

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
