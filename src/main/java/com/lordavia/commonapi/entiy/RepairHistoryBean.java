/*
 * Read-only summary of one ticket for the user's list. It is Serializable so it can be passed or
 * stored whole, and its times stay as the strings received.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;

/**
 * One feedback ticket in the user's list. status 2 means closed.
 */
public class RepairHistoryBean implements Serializable {
    private String id;
    private int status;
    private String issue_content;
    private String created_at;
    private String updated_at;

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getIssue_content() {
        return issue_content;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
