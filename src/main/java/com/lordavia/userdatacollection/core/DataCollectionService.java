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
     * 检查版本更新
     *
     * @param context     上下文
     * @param channelId   频道ID
     * @param versionCode 当前版本号
     * @return 更新信息
     */
    Observable<UpdateData> checkUpdate(Context context, int channelId, String versionCode);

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
     * 获取应用版本信息
     *
     * @param context 上下文
     * @return 版本信息
     */
    String getVersionName(Context context);

    /**
     * Returned as a string, while checkUpdate takes its channel as an int.
     */
    String getAppChannel(Context context);

    /**
     * Like the version name, this is returned synchronously. Update checks, permission requests
     * and uploads return Observables instead.
     */
    String getDeviceId(Context context);



    /**
     * 构建请求URL
     *
     * @param context 上下文
     * @param baseUrl 基础URL
     * @return 完整的请求URL
     */
    String buildRequestUrl(Context context, String baseUrl, Map<String, String> params);

}
