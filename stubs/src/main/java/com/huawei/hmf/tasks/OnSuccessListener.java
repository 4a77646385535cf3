package com.huawei.hmf.tasks;

/** Stand-in for Huawei HMF tasks (billing SDK, not served by a registry): success listener. */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
