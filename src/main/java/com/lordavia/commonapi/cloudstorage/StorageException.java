/*
 * Checked exception for storage failures, such as an unsupported URL or a failed rename.
 */
package com.lordavia.commonapi.cloudstorage;

public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
