/*
 * Declares a logging sink that takes a tag and a message, with separate calls for normal and error
 * entries.
 */
package com.lordavia.ad.logger;

public interface AdLogger {

    public void log(String tag, String whatHappened);

    public void logError(String tag, String whatHappened);
}
