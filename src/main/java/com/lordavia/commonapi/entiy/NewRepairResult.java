/*
 * Read-only holder of the new ticket's id, filled by reflection.
 */
package com.lordavia.commonapi.entiy;

/**
 * Answer of a new feedback ticket: its id.
 */
public class NewRepairResult {
    private String id;

    public String getId() {
        return id;
    }
}
