/*
 * Result type passed to ConsentCallback.onSuccess. ConsentManager's fallback passes null instead.
 */
package com.lordavia.userdatacollection.core.consent;

public class ConsentInfo {
}
