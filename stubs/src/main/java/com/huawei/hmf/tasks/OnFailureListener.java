package com.huawei.hmf.tasks;

/** Stand-in for Huawei HMF tasks (billing SDK, not served by a registry): failure listener. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
