/*
 * Read-only view of one feedback ticket: its id, its status and its messages in the order
 * received, each with text, image keys, who wrote it and when.
 */
package com.lordavia.commonapi.entiy;

import java.util.List;

/**
 * A feedback ticket with its messages. status 2 means closed.
 */
public class RepairDetail {
    private String id;
    private int status;
    private List<Record> records;

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Nothing here sets a default, so this may be null rather than an empty list.
     */
    public List<Record> getRecords() {
        return records;
    }

    /**
     * One message; is_reply marks the support team's answers. images are object keys, image_type
     * their storage ("huawei").
     */
    public static class Record {
        private String content;
        private List<String> images;
        private String image_type;
        private boolean is_reply;
        /**
         * Kept as the string received, not parsed into a time.
         */
        private String created_at;

        public String getContent() {
            return content;
        }

        public List<String> getImages() {
            return images;
        }

        public String getImage_type() {
            return image_type;
        }

        public boolean isIs_reply() {
            return is_reply;
        }

        public String getCreated_at() {
            return created_at;
        }
    }
}
