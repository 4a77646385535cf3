/*
 * Implements the data collection service on top of one key-value store and one Retrofit client,
 * both created lazily and then reused. Consent requests go through ConsentSubscriber and its
 * dialog listeners, which read and write the agreement flags in the same store. checkVersion
 * allows one remote check per day, downloads and unzips a new policy archive and points the local
 * policy URL at an HTML file from it. It then stores the new version and clears the agreement
 * flag, so a later request that requires agreement shows the dialog again. The remaining methods
 * assemble HTML-style note text from string resources and show a permission dialog.
 */
package com.lordavia.userdatacollection.core.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;

import com.lordavia.userdatacollection.core.DataCollectionService;
import com.lordavia.userdatacollection.core.KeyValueStore;
import com.lordavia.userdatacollection.core.R;
import com.lordavia.userdatacollection.core.entiy.CheckVersionResponse;
import com.lordavia.userdatacollection.core.entiy.UpdateData;
import com.lordavia.userdatacollection.core.widget.PermissionDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 加载隐私政策管理器
 * 1. 每天最多请求一次url，获取一次update数据
 * 2. 下载html文件目录，保存在store中
 */
@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class PrivacyPolicyManager implements DataCollectionService {

    /**
     * Created on first use by preferences(Context) and then kept for the manager's lifetime,
     * together with the context it was built from.
     */
    private KeyValueStore preferences;

    /**
     * Built by checkVersion from the first url it receives; later calls reuse it whatever url they
     * pass.
     */
    private PolicyService policyApi;

    /**
     * Retrofit client that parses JSON bodies with Gson; Retrofit rejects a baseUrl that does not
     * end in a slash.
     */
    private PolicyService createApi(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PolicyService.class);
    }

    /**
     * The context of the first call is the one the store keeps; contexts passed in later calls are
     * ignored.
     */
    final KeyValueStore preferences(Context ctx) {
        if (preferences == null) {
            preferences = new SharedPreferenceStore(ctx, "udc_default_prefers");
        }
        return preferences;
    }

    /**
     * Prefers the app's external files dir when storage is mounted. Otherwise it uses
     * files/lordavia/privacy_policy in internal storage. Returns null when no usable directory
     * exists.
     */
    @Nullable
    private File privacyPolicyDir(Context context) {
        String state = Environment.getExternalStorageState();
        File directory = null;
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            directory = context.getExternalFilesDir("privacy_policy");
        }
        // Falls back when the external dir was never obtained or does not exist as a directory.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            directory = new File(context.getFilesDir(), "lordavia");
            directory = new File(directory, "privacy_policy");
            // Returns null only when the internal path does not exist and mkdirs cannot create it.
            if (!(directory.exists() || directory.mkdirs() || directory.isDirectory())) {
                return null;
            }
        }

        // Rejects a path that exists as a plain file rather than a directory.
        if (!directory.isDirectory()) {
            return null;
        }

        return directory;
    }

    /**
     * 判断用户是否同意隐私政策
     *
     * @param context context
     * @return 同意隐私政策：true，否则false
     */
    public boolean hasAgreed(Context context) {
        // Reads the flag the consent dialogs write; it is false until the user accepts, and false
        // again after checkVersion saves a newer policy.
        return preferences(context).getBoolean("udc_user_has_agreed", false);
    }

    final String buildNoteText(Context context, List<String> permissions) {
        // Joins the welcome text, the first compliance paragraph with its policy host rewritten,
        // the second paragraph, the permission sections and the closing paragraph, in that order;
        // a null list includes every permission section.
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.udc_note_welcome));
        builder.append(onPolicyHost(context.getString(R.string.udc_note_compliance_1)));
        builder.append(context.getString(R.string.udc_note_compliance_2));
        builder.append(buildPermissionText(context, permissions));
        builder.append(context.getString(R.string.udc_note_compliance_3));
        return builder.toString();

    }

    /**
     * 检测隐私政策更新，每天只检查一次
     *
     * @param context            context
     * @param url                远程版本检测地址
     * @param defaultVersionCode 默认版本号
     * @param channel            平台
     * @return 隐私政策更新数据
     */
    public Observable<UpdateData> checkVersion(Context context,
                                               String url, int defaultVersionCode,
                                               String channel) {
        // A missing timestamp reads as 0, so the first call on a device always passes the
        // throttle.
        long html_last_check_time = preferences(context)
                .getLong("udc_privacy_policy_last_check_time", 0l);
        long now = System.currentTimeMillis();
        // 距上次检查不足一天
        if (now - html_last_check_time < DateUtils.DAY_IN_MILLIS) {
            return Observable.create(observableEmitter -> {
                emitNoUpdate(observableEmitter);
            });
        }
        if (policyApi == null) policyApi = createApi(url);
        final String packageName = context.getApplicationContext().getPackageName();
        // The stored version takes precedence; defaultVersionCode is sent only until a newer
        // version has been saved.
        final String version_code =
                preferences(context).getString("udc_privacy_policy_version", Integer.toString(defaultVersionCode));
        Observable<UpdateData> observable_check_version =
                Observable
                        .create(new ObservableOnSubscribe<UpdateData>() {
                            @Override
                            public void subscribe(ObservableEmitter<UpdateData> observableEmitter) throws Exception {
                                // execute() blocks the subscribing thread, and Android refuses
                                // network calls on the main thread, so subscribers need a
                                // background scheduler.
                                try {
                                    Response<CheckVersionResponse> response = policyApi.checkVersion(packageName, version_code, channel).execute();
                                    CheckVersionResponse body = response.body();
                                    // A null body, which Retrofit gives for a non-2xx reply,
                                    // becomes an IOException carrying the status code so it takes
                                    // the same error path.
                                    if (body == null) throw new IOException("HTTP " + response.code());
                                    observableEmitter.onNext(body.data);
                                    observableEmitter.onComplete();
                                    // The check time is stored after a success and also after an
                                    // IOException, so a failed request waits a day as well; other
                                    // exception types leave the throttle unchanged.
                                    preferences(context).putLong("udc_privacy_policy_last_check_time", System.currentTimeMillis());
                                } catch (IOException e) {
                                    observableEmitter.onError(e);
                                    preferences(context).putLong("udc_privacy_policy_last_check_time", System.currentTimeMillis());
                                }
                            }
                        });
        // First step: when the server reports an update, download and unpack the archive;
        // otherwise end the stream with an error.
        return observable_check_version.flatMap(new Function<UpdateData, ObservableSource<UpdateData>>() {
            @Override
            public ObservableSource<UpdateData> apply(UpdateData updateData) throws Exception {
                return Observable.create(observableEmitter -> {
                    if (updateData.needUpdate) {
                        // Blocking download; unzipFiles consumes the streamed body and closes its
                        // stream.
                        Response<ResponseBody> response = policyApi.downloadFile(updateData.download_url).execute();

                        File dir = privacyPolicyDir(context);
                        if (dir == null) {
                            if (response.body() != null) response.body().close();
                            observableEmitter.onError(new Exception("Create privacy policy download folder error!"));
                        } else {
                            // Null or empty means the body was missing, extraction threw, or the
                            // directory holds nothing.
                            File[] children = unzipFiles(response.body(), dir);

                            if (children == null || children.length == 0) {
                                observableEmitter.onError(new Exception("Download file error!"));
                            } else {
                                // Only top-level entries are scanned, and the first regular .html
                                // file the listing returns becomes the local policy URL. If none
                                // matches, the previous URL stays and the update is still emitted.
                                for (int i = 0; i < children.length; i++) {
                                    File file = children[i];
                                    if (file.isFile() && file.getName().endsWith(".html")) {
                                        String url = "file://" + file.getAbsolutePath();
                                        preferences(context).putString("udc_privacy_policy_local", url);
                                        break;
                                    }
                                }
                                observableEmitter.onNext(updateData);
                            }
                        }
                    } else {
                        observableEmitter.onError(new Exception("No updated"));
                    }
                    observableEmitter.onComplete();
                });
            }
        }).flatMap(new Function<UpdateData, ObservableSource<UpdateData>>() {
            // Second step, reached only by items the download step emitted: record the new version
            // and clear the agreement.
            @Override
            public ObservableSource<UpdateData> apply(UpdateData updateData) throws Exception {
                return Observable.create(observableEmitter -> {

                    if (updateData.needUpdate) {
                        KeyValueStore prefs = preferences(context);
                        // Saved as a decimal string, the same form checkVersion later sends as
                        // version_code.
                        prefs.putString("udc_privacy_policy_version", Integer.toString(updateData.version_code));
                        // Clearing agreement makes ConsentSubscriber show the dialog again
                        // whenever a request requires agreement.
                        prefs.putBoolean("udc_user_has_agreed", false);
                        observableEmitter.onNext(updateData);
                    } else {
                        observableEmitter.onError(new Exception("No updated"));
                    }
                    observableEmitter.onComplete();
                });
            }
        });
    }

    @Nullable
    private File[] unzipFiles(ResponseBody body, File targetDirectory) throws IOException {
        // Returns the target directory's children after extraction. It returns null when the body
        // is null or when extraction throws, in which case the exception is printed and not
        // rethrown; only failures while closing streams propagate as IOException.
        if (body == null) return null;
        InputStream is = null;
        ZipInputStream zis = null;
        OutputStream out = null;
        try {
            is = body.byteStream();
            zis = new ZipInputStream(new BufferedInputStream(is));
            // The trailing separator makes the prefix test exact, so a sibling directory such as
            // privacy_policy2 does not match.
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                // Example: an entry named ../x.html resolves outside the target and is skipped,
                // and nothing is written for it.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    // 跳过目标目录之外的条目
                    continue;
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }

                    // Existing files are replaced, not appended to; files from earlier downloads
                    // that are absent from this archive stay.
                    if (file.exists()) file.delete();
                    byte[] bytesIn = new byte[16 * 1024];
                    int read = 0;
                    out = new FileOutputStream(file);
                    // Reads up to the end of the current entry; the 16 KiB buffer is reused for
                    // each chunk.
                    while ((read = zis.read(bytesIn, 0, bytesIn.length)) > 0) {
                        out.write(bytesIn, 0, read);
                    }
                    out.flush();
                    out.close();
                }
            }
            // The listing also includes subdirectories and files left by earlier downloads.
            return targetDirectory.listFiles();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) is.close();
            if (zis != null) zis.close();
            if (out != null) out.close();
        }

        return null;
    }

    /**
     * Reports the once-per-day throttle as an error carrying its own message, so subscribers can
     * tell it apart from a server answer of no update.
     */
    private static void emitNoUpdate(ObservableEmitter<UpdateData> observableEmitter) throws Exception {
        observableEmitter.onError(new Exception("No updated:每天仅请求一次"));
        observableEmitter.onComplete();
    }

    /**
     * 获取隐私政策逻辑：
     * 1.已显示过隐私政策提示，且已同意或无需同意时，直接返回是否已同意
     * 2.显示同意窗口，如果同意，返回true。反之，false
     *
     * @param activity       activity
     * @param requireAgreed  是否还需用户同意隐私政策
     * @param permissions    需要说明的权限列表
     * @param useConsentManager 同意后是否再显示Consent Manager
     * @return 如果用户同意隐私政策，返回true，否则返回false
     */
    @Override

    public Observable<Boolean> requestPermissions(final Activity activity,
                                                  boolean requireAgreed,
                                                  List<String> permissions,
                                                  boolean useConsentManager) {
        // Observable.create defers the work, so each subscription re-reads the stored flags and
        // may show the dialog again.
        return Observable.create(new ConsentSubscriber(this, activity, requireAgreed, permissions, useConsentManager));
    }

    @Override
    public Observable<Boolean> explainPermissions(Activity activity, Map<String,String> labelValueMap) {
        // 显示说明
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(R.string.udc_note_welcome));
        builder.append(activity.getString(R.string.udc_note_compliance_2));
        builder.append("<br/>");

        // Starts with every key. Keys with a non-empty value have that text appended verbatim and
        // are removed, so only keys without text fall through to the built-in descriptions.
        List<String> unknownFields = new ArrayList<>(labelValueMap.keySet());
        for (String key:labelValueMap.keySet()){
            String value = labelValueMap.get(key);
            if(!TextUtils.isEmpty(value)) {
                builder.append(value);
                unknownFields.remove(key);
            }
        }
        // The leftover keys are treated as manifest permission names. Example: {CAMERA: "",
        // "custom": "Custom use"} appends "Custom use" and then the camera label and description;
        // unknown names add nothing.
        builder.append(buildPermissionText(activity, unknownFields));
        return showPermissionDialog(activity, builder.toString());
    }

    /**
     * The dialog cannot be cancelled, so a button press is the only event that ends the stream. If
     * showing it throws, the error is printed and false is emitted.
     */
    private Observable<Boolean> showPermissionDialog(final Activity activity, final String message) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    new PermissionDialogBuilder(activity)
                            .setTitle(R.string.udc_label_permission_tip_title)
                            .setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    emitter.onNext(false);
                                    emitter.onComplete();
                                }
                            })
                            .setPositiveButton(R.string.udc_label_request_permission, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    emitter.onNext(true);
                                    emitter.onComplete();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            }
        });
    }

    @Override
    public String getPrivacyPolicyUrl(Context context) {
        // Uses the URL stored under udc_privacy_policy_url when present and the bundled resource
        // otherwise; either way the default host is rewritten.
        return onPolicyHost(preferences(context)
                .getString("udc_privacy_policy_url",
                        context.getString(R.string.udc_privacy_policy_url)));
    }

    @Override
    public String getLocalPrivacyPolicyUrl(Context context) {
        return preferences(context)
                .getString("udc_privacy_policy_local",
                        "file:///android_asset/privacy_policy/privacy_policy_cn.html");
    }

    @Override
    public String getUserAgreementUrl(Context context) {
        return onPolicyHost(preferences(context)
                .getString("udc_user_agreement_url",
                        context.getString(R.string.udc_user_agreement_url)));
    }

    /**
     * A page on the policy host; the system property "lordavia.server" (e.g.
     * http://127.0.0.1:8080/) points it at another server.
     */
    private static String onPolicyHost(String url) {
        // Only the exact default prefix is replaced, so a URL on any other host is returned
        // unchanged.
        return url.replace("https://policy-api.example/", System.getProperty("lordavia.server", "https://policy-api.example/"));
    }

    /**
     * 使用默认检测地址检测隐私政策更新
     */
    @Override
    public Observable<UpdateData> checkUpdate(Context context, int defaultVersionCode, String channel) {
        // Checks against the built-in config base URL; the system property "lordavia.server" (e.g.
        // http://127.0.0.1:8080/) points it at another server.
        return checkVersion(context, System.getProperty("lordavia.server", "https://policy-api.example/config/"), defaultVersionCode, channel);
    }

    @Override
    public String getPermissionText(Context context, String key, Map<String, String> labelValueMap) {
        // Uses the caller's text for the key when it is present, otherwise the built-in section
        // for that single permission; an unknown key with no text yields an empty string.
        String permissionText = labelValueMap.get(key);
        if(TextUtils.isEmpty(permissionText)) {
            List<String> list = new ArrayList<>();
            list.add(key);
            permissionText = buildPermissionText(context,list);
        }
        // Strips every whitespace character and then anything between angle brackets, so the <br/>
        // separators vanish and one plain line remains.
        return permissionText.replaceAll("\\s*|\t|\r|\n","").replaceAll("<[^>]*>","");
    }

    /**
     * Appends one section per matched group in a fixed order, each a label and a description
     * followed by two <br/>. A null list means all six groups and an empty list gives an empty
     * string; location matches fine or coarse, and storage matches write or read.
     */
    protected String buildPermissionText(Context context, List<String> permissions) {
        StringBuilder builder = new StringBuilder();
        if (permissions == null || permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            builder.append(context.getString(R.string.udc_label_access_fine_location));
            builder.append("<br/>");
            builder.append(context.getString(R.string.udc_desc_access_fine_location));
            builder.append("<br/>");
            builder.append("<br/>");
        }
        if (permissions == null ||
                permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            builder.append(context.getString(R.string.udc_label_write_external_storage));
            builder.append("<br/>");
            builder.append(context.getString(R.string.udc_desc_write_external_storage));
            builder.append("<br/>");
            builder.append("<br/>");
        }
        if (permissions == null || permissions.contains(Manifest.permission.QUERY_ALL_PACKAGES)) {
            builder.append(context.getString(R.string.udc_label_query_install_packages));
            builder.append("<br/>");
            builder.append(context.getString(R.string.udc_desc_query_install_packages));
            builder.append("<br/>");
            builder.append("<br/>");
        }
        if (permissions == null || permissions.contains(Manifest.permission.CAMERA)) {
            builder.append(context.getString(R.string.udc_label_camera));
            builder.append("<br/>");
            builder.append(context.getString(R.string.udc_desc_camera));
            builder.append("<br/>");
            builder.append("<br/>");
        }
        if (permissions == null || permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            builder.append(context.getString(R.string.udc_label_record_audio));
            builder.append("<br/>");
            builder.append(context.getString(R.string.udc_desc_record_audio));
            builder.append("<br/>");
            builder.append("<br/>");
        }
        if (permissions == null || permissions.contains(Manifest.permission.READ_PHONE_STATE)) {
            builder.append(context.getString(R.string.udc_label_read_phone_state));
            builder.append("<br/>");
            builder.append(context.getString(R.string.udc_desc_read_phone_state));
            builder.append("<br/>");
            builder.append("<br/>");
        }
        return builder.toString();
    }

    interface PolicyService {
        @FormUrlEncoded
        @POST("v2/privacy-policy/check_version")
        Call<CheckVersionResponse> checkVersion(
                @Field("app_id") String app_id,
                @Field("version_code") String version_code,
                @Field("platform") String platform);

        @Streaming
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }
}
