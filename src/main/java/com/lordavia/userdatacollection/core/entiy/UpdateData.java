/*
 * Public fields for one version check: the update flag, the download URL of the policy zip and its
 * version code.
 */
package com.lordavia.userdatacollection.core.entiy;

/**
 * The data of a privacy policy version check: whether a newer policy exists, where its zip is and
 * its version.
 */
public class UpdateData {
    public boolean needUpdate;
    public String download_url;
    public int version_code;
}
