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
    Observable<UpdateData> checkPrivacyPolicyUpdate(Context context, int defaultVersionCode, String channel);

    default Observable<UpdateData> checkUpdate(Context context, int defaultVersionCode, String channel) {
        return checkPrivacyPolicyUpdate(context, defaultVersionCode, channel);
    }

    /**
     * 请求必要的权限
     *
     * @param activity 活动上下文
     * @param showDlg  是否显示权限解释对话框
     * @param deny     被拒绝的权限列表
     * @return 是否已获得所有权限
     */
    Observable<Boolean> requestPermissions(Activity activity, boolean showDlg, List<String> deny, boolean exitIfDeny);

    /**
     * 上报用户数据
     *
     * @param activity 活动上下文
     * @param params   额外参数
     * @return 是否上报成功
     */
    Observable<Boolean> uploadUserData(Activity activity, Map<String, String> params);

    /**
     * 用户协议地址
     *
     * @param context 上下文
     * @return 用户协议地址
     */
    String getAppVersion(Context context);

    default String getUserAgreementUrl(Context context) {
        return getAppVersion(context);
    }

    /**
     * The local copy of the privacy policy page.
     */
    String getChannel(Context context);

    /**
     * 隐私政策地址. Like the agreement URL, this is returned synchronously. Update checks,
     * permission requests and uploads return Observables instead.
     */
    String getAppKey(Context context);

    default String getPrivacyPolicyUrl(Context context) {
        return getAppKey(context);
    }



    /**
     * 构建请求URL
     *
     * @param context 上下文
     * @param baseUrl 基础URL
     * @return 完整的请求URL
     */
    String buildRequestUrl(Context context, String baseUrl, Map<String, String> params);

}
