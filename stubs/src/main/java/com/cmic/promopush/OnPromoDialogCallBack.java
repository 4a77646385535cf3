/*
 * Stand-in for the China Mobile PromoPush popup callback.
 */
package com.cmic.promopush;

public interface OnPromoDialogCallBack {
    void onCancel(String title, String content);

    void onImageClick(String pushId, String title, String content);
}
