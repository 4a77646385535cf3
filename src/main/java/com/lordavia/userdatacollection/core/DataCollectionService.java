package com.lordavia.userdatacollection.core;

import android.app.Activity;
import android.content.Context;

import com.lordavia.userdatacollection.core.entiy.UpdateData;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

/**
 * 数据收集服务接口
 * <p>
 * 定义了数据收集服务的核心功能
 */
public interface DataCollectionService {
    /**
     * 检查隐私政策更新
     *
     * @param context            上下文
     * @param defaultVersionCode 默认版本号
     * @param channel            平台
     * @return 更新信息
     */
    Observable<UpdateData> checkUpdate(Context context, int defaultVersionCode, String channel);

    /**
     * 请求必要的权限
     *
     * @param activity 活动上下文
     * @param requireAgreed     是否还需用户同意隐私政策
     * @param permissions       需要说明的权限列表
     * @param useConsentManager 同意后是否再显示Consent Manager
     * @return 用户是否同意隐私政策
     */
    Observable<Boolean> requestPermissions(Activity activity, boolean requireAgreed, List<String> permissions, boolean useConsentManager);

    /**
     * 说明要申请的权限
     *
     * @param activity 活动上下文
     * @param permissionTexts 权限及其说明，说明为空时用默认说明
     * @return 用户是否同意申请权限
     */
    Observable<Boolean> explainPermissions(Activity activity, Map<String, String> permissionTexts);

    /**
     * 用户协议地址
     *
     * @param context 上下文
     * @return 用户协议地址
     */
    String getUserAgreementUrl(Context context);

    /**
     * The local copy of the privacy policy page.
     */
    String getLocalPrivacyPolicyUrl(Context context);

    /**
     * 隐私政策地址. Like the agreement URL, this is returned synchronously. Update checks,
     * the consent request and the permission note return Observables instead.
     */
    String getPrivacyPolicyUrl(Context context);



    /**
     * 权限说明的纯文本
     *
     * @param context 上下文
     * @param permission      权限
     * @param permissionTexts 权限及其说明，说明为空时用默认说明
     * @return 去掉空白和HTML标签的说明
     */
    String getPermissionText(Context context, String permission, Map<String, String> permissionTexts);

}
