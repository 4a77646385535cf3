/*
 * Holds the process-wide state that the library's calls read: the application, the config with its
 * keys, the image censor, a main-thread handler, and the API and user managers. Call init before
 * setInitialized, getAppKey, getSecretKey or post, because those use the config or handler that
 * init sets. setManagers fills getApi and getUserManager on its own. The static getters lock on
 * the class, so threads that race to create the lazy instance get the same one.
 */
package com.lordavia.commonapi;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.lordavia.commonapi.bos.CloudStorageRegistry;
import com.lordavia.commonapi.entiy.CommonAPIConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton. config, imageCensor and the handler stay null until init, and api and
 * userManager stay null until setManagers.
 */
public class CommonApi {
    private static CommonApi instance;
    private LordaviaApi api;
    private ToutiaoImageCensor imageCensor;
    private CommonAPIConfig config;
    private UserManager userManager;
    private Application application;
    private boolean initialized = false;
    /**
     * Static, yet replaced on each init call. new Handler() with no Looper binds to the looper of
     * the thread that calls init, so post runs work on that thread.
     */
    private static Handler mainHandler;
    private static ExecutorService executor = Executors.newFixedThreadPool(4);

    private CommonApi() {
    }

    public static synchronized LordaviaApi getApi() {
        return getInstance().api;
    }

    /**
     * The instance is built lazily on first use; synchronized makes concurrent first calls return
     * the same object.
     */
    public static synchronized CommonApi getInstance() {
        if (instance == null) {
            instance = new CommonApi();
        }
        return instance;
    }

    public static synchronized ToutiaoImageCensor getImageCensor() {
        return getInstance().imageCensor;
    }

    public static synchronized UserManager getUserManager() {
        return getInstance().userManager;
    }

    public String getAppKey() {
        return config.getAppKey();
    }

    public CommonAPIConfig getConfig() {
        return config;
    }

    public String getSecretKey() {
        return config.getSecretKey();
    }

    public Context getContext() {
        return application;
    }

    public CommonApi init(Application application, CommonAPIConfig config) {
        this.application = application;
        mainHandler = new Handler();
        this.config = config;
        imageCensor = new ToutiaoImageCensor();
        return this;
    }

    /**
     * On every call, whatever the flag, each host key of the config's base URL map is registered
     * with CloudStorageRegistry. This requires init first, since config is read here.
     */
    public CommonApi setInitialized(boolean initialized) {
        this.initialized = initialized;
        for (String host : config.getAppBaseBosUrlMap().keySet()) {
            CloudStorageRegistry.registerStorage(host);
        }
        return this;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public synchronized CommonApi setManagers(LordaviaApi api, UserManager userManager) {
        this.api = api;
        this.userManager = userManager;
        return this;
    }
}
