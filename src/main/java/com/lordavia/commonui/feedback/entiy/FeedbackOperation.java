/*
 * Holds an operation type string that defaults to "add" unless another is passed.
 */
package com.lordavia.commonui.feedback.entiy;

public class FeedbackOperation {
    private String type = "add";

    public FeedbackOperation(){

    }

    public String getType() {
        return type;
    }

    public FeedbackOperation(String type) {
        this.type = type;
    }
}
