/*
 * Builds a CommonAPIConfig from fixed keys, channel and version code plus the installed version
 * name, and adds two storage base URLs that share one token source. It then creates the API
 * service and hands the LordaviaApi and UserManager built on it to CommonApi. getAccount reads the
 * user manager back from CommonApi.
 */
package com.lordavia.metaldecector.net;

import android.app.Application;
import android.content.pm.PackageManager;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.CommonApiService;
import com.lordavia.commonapi.LordaviaApi;
import com.lordavia.commonapi.UserManager;
import com.lordavia.commonapi.entiy.CommonAPIConfig;

/**
 * Sets up the account and config client for this app.
 */
public class ApiManager {
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String SECRET_KEY = "YOUR_SECRET_KEY";
    private static final String CHANNEL = "huawei_freeProd";
    /**
     * Fixed version code, passed alongside the version name read from the package.
     */
    private static final int VERSION_CODE = 69;
    private static final String HUAWEI_BASE_URL = "huawei://metaldetector-assets/";
    private static final String BAIDU_BASE_URL = "baidu://metaldetector-head/";

    public static void init(Application app) {
        String version;
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version name rather than stopping initialization.
            version = "";
        }
        CommonAPIConfig config = new CommonAPIConfig(APP_KEY, SECRET_KEY, CHANNEL, version, VERSION_CODE, app.getPackageName());
        // The lambda calls getApi only when a token is requested, not while init runs.
        CommonAPIConfig.IGetAppBaseBosUrlObservable token = () -> CommonApi.getApi().getBaiduToken();
        config.addBosUrl(HUAWEI_BASE_URL, token).addBosUrl(BAIDU_BASE_URL, token)
                .setHeadBaseBosUrls(BAIDU_BASE_URL, HUAWEI_BASE_URL, HUAWEI_BASE_URL);
        // The system property "lordavia.server" (e.g. http://127.0.0.1:8080/) points every host of
        // the common API at one server instead.
        CommonApiService service = new CommonApiService(app, System.getProperty("lordavia.server", "https://account-api.example/"));
        CommonApi.getInstance().init(app, config).setInitialized(true)
                .setManagers(new LordaviaApi(service), new UserManager(service));
    }

    public static UserManager getAccount() {
        return CommonApi.getUserManager();
    }
}
