/*
 * Helpers for user head portraits: JPEG-to-Base64 encoding of a bitmap, a cache directory for
 * downloaded heads, downloading a head image from object storage, and showing it in an ImageView
 * with Glide. loadHeadImage picks the source in order: an e_image containing "http" is loaded
 * directly, then an existing local head_portrait file, and otherwise downloadHeadImage fetches the
 * object into the head cache directory. The download writes a ".temp" file first. On completion it
 * renames that file, stores the final path as the logged-in user's head portrait and saves that
 * user. It then reports to the callback through CommonApi's post.
 */
package com.lordavia.commonui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.bos.BosDispatcher;
import com.lordavia.commonapi.bos.BosTransfer;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class HeadImageUtils {
    /*
     * 将 bitmap变成base64编码
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null for a null bitmap or when the stream throws; otherwise the JPEG bytes at
        // quality 50, encoded with Base64.DEFAULT, which inserts line breaks into long output.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                //设置位图的压缩格式，质量为50%，并放入字节数组输出流中
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                baos.flush();
                baos.close();
                //将字节数组输出流转化为字节数组byte[]
                byte[] byteArray = baos.toByteArray();
                result = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static File getHeadCacheDir() {
        // Looked up from CommonApi's context on every call; downloaded head files and their
        // ".temp" files are placed here.
        return JsonCache.getCacheDir(CommonApi.getInstance().getContext(), "BaiduDownload_Head");
    }

    public static void downloadHeadImage(User2 user, String headImageName, HeadImageCallback callback) {
        // When no user is logged in, nothing is downloaded and the callback is never invoked.
        if (!CommonApi.getUserManager().isLoggedIn()) {
            return;
        }
        // 获取下载到本地的用户头像名称
        String localFileName = User2.getHeadImgLocalName(CommonApi.getUserManager().getUser().getId(), headImageName);
        File tempHeadImg = new File(getHeadCacheDir(), localFileName + ".temp");
        // Clears any earlier ".temp" file, so the length check on completion sees only this
        // transfer's data.
        JsonCache.delete(tempHeadImg);
        // 下载百度Bos
        String baseUrl = CommonApi.getInstance().getConfig().getBaiduHeadBaseBosUrl() + headImageName;
        //根据头像类型选择华为或百度地址
        if (!TextUtils.isEmpty(user.getE_image_type()) && user.getE_image_type().equals("huawei")){
            baseUrl = CommonApi.getInstance().getConfig().getHuaweiHeadBaseBosUrl() + headImageName;
        }else if (!TextUtils.isEmpty(user.getE_image_type()) && user.getE_image_type().equals("baidu")){
            baseUrl = CommonApi.getInstance().getConfig().getBaiduHeadBaseBosUrl() + headImageName;
        }
        /**设置新的头像文件，并且更新到数据库*/
        BosDispatcher.getInstance().downloadFile(baseUrl, tempHeadImg, new BosTransfer.TransferListener() {
            @Override
            public void onProgress(int progress) {
                // Progress is posted but discarded.
                CommonApi.getInstance().post(() -> ignoreProgress(progress));
            }

            @Override
            public void onComplete() {
                // Only a non-empty temp file is renamed and recorded; success is still posted when
                // the file is missing or empty, and the stored head portrait is then left as it
                // was.
                if (tempHeadImg.exists() && tempHeadImg.length() > 0) {
                    try {
                        Thread.sleep(100);
                        // Re-fetches the logged-in user, shadowing the method's user argument, so
                        // the new path is saved on the current session's user.
                        User2 user = CommonApi.getUserManager().getUser();
                        // The final path is the temp path with ".temp" removed, e.g.
                        // "<cache>/name.temp" becomes "<cache>/name".
                        File file = new File(tempHeadImg.getAbsolutePath().replace(".temp", ""));
                        tempHeadImg.renameTo(file);
                        user.setHead_portrait(file.toString());
                        CommonApi.getUserManager().saveUser(user);
                    } catch (InterruptedException e) {
                        Logger.d("setUserHeadImg error.", e);
                        // Restores the interrupt flag; the rename and save are skipped, but
                        // success is still posted below.
                        Thread.currentThread().interrupt();
                    }
                }
                CommonApi.getInstance().post(() -> invokeSuccess(callback));
            }

            @Override
            public void onError() {
                CommonApi.getInstance().post(() -> invokeFailure(callback));
            }

            private static void ignoreProgress(int progress) { }

            private static void invokeSuccess(HeadImageCallback callback) {
                callback.onSucceeded();
            }

            private static void invokeFailure(HeadImageCallback callback) {
                callback.onFailed();
            }
        });
    }

    public interface HeadImageCallback {
        void onSucceeded();

        void onFailed();
    }

    /**
     * 网络加载用户头像
     * @param user 用户
     * @param context 上下文
     * @param imageView 头像位置
     * @return 是否已直接加载头像
     */
    public static boolean loadHeadImage(User2 user, Context context, ImageView imageView) {
        // Returns true only when a Glide load was started right away; false means the activity was
        // destroyed, e_image was empty, or a download was started whose callback loads the image
        // later.
        String picUrl = user.getE_image();
        if(context instanceof Activity){
            if (((Activity) context).isDestroyed()) return false;
        }
        if(!TextUtils.isEmpty(picUrl)){
            // Any e_image containing "http" is treated as a full URL; anything else is treated as
            // an object name on the storage service.
            if(picUrl.contains("http")){
                //加载百度头像图片
                Glide.with(context).load(picUrl)
                        .placeholder(R.drawable.head_portrait).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.head_portrait)
                        .into(imageView);
                return true;
            }else{
                // A file already recorded in head_portrait that still exists on disk is reused
                // instead of downloading again.
                if (!TextUtils.isEmpty(user.getHead_portrait()) && new File(user.getHead_portrait()).exists()) {
                    Glide.with(context).load(user.getHead_portrait())
                            .placeholder(R.drawable.head_portrait).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.head_portrait)
                            .into(imageView);
                    return true;
                } else {
                    // 下载百度Bos头像图片
                    downloadHeadImage(user, user.getE_image(), new HeadImageCallback() {
                        @Override
                        public void onSucceeded() {
                            // The download finishes later, so the activity is checked again, now
                            // also for finishing, before Glide gets the context.
                            if (context instanceof Activity) {
                                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                                    return;
                            }
                            Glide.with(context).load(user.getHead_portrait())
                                    .placeholder(R.drawable.head_portrait).diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .error(R.drawable.head_portrait)
                                    .into(imageView);
                        }

                        @Override
                        public void onFailed() {
                            // On failure the default head drawable is set directly, without Glide.
                            imageView.setImageResource(R.drawable.head_portrait);
                        }
                    });
                }
            }
        }
        return false;
    }
}
