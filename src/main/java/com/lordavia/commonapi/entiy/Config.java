/*
 * Holds the remote app config as read from the server: the newest version, whether to show phone
 * binding, and the short-drama settings. Every nested class is Serializable too, because Java
 * serialization of a Config fails with NotSerializableException if the type of any non-null field
 * is not serializable.
 */
package com.lordavia.commonapi.entiy;

import java.io.Serializable;

/**
 * Remote app config. lastGetTime is set on the client when the config is cached.
 */
public class Config implements Serializable {
    private VerisonInfo verisonInfo;
    private boolean showPhoneBind;
    private PangrowthConfig pangrowthConfig;
    private long lastGetTime;

    public VerisonInfo getVerisonInfo() {
        return verisonInfo;
    }

    public boolean isShowPhoneBind() {
        return showPhoneBind;
    }

    public PangrowthConfig getPangrowthConfig() {
        return pangrowthConfig;
    }

    public long getLastGetTime() {
        return lastGetTime;
    }

    /**
     * This is the only setter on Config itself, so every other field stays as it was received.
     */
    public void setLastGetTime(long lastGetTime) {
        this.lastGetTime = lastGetTime;
    }

    /**
     * The newest version; forces means the update may not be skipped.
     */
    public static class VerisonInfo implements Serializable {
        private int versionCode;
        private String version;
        private boolean forces;

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersion() {
            return version;
        }

        public boolean isForces() {
            return forces;
        }
    }

    /**
     * Short-drama settings: whether it is open, free episodes, episodes unlocked per ad.
     */
    public static class PangrowthConfig implements Serializable {
        private boolean openDJ;
        /**
         * freeDJ and adUnLockDJ are episode counts; both are 0 when the server leaves them out.
         */
        private int freeDJ;
        private int adUnLockDJ;

        /**
         * Unlike VerisonInfo, this class has setters, so its values can be changed on the client
         * after they are read.
         */
        public PangrowthConfig() {
        }

        public boolean isOpenDJ() {
            return openDJ;
        }

        public void setOpenDJ(boolean openDJ) {
            this.openDJ = openDJ;
        }

        public int getFreeDJ() {
            return freeDJ;
        }

        public void setFreeDJ(int freeDJ) {
            this.freeDJ = freeDJ;
        }

        public int getAdUnLockDJ() {
            return adUnLockDJ;
        }

        public void setAdUnLockDJ(int adUnLockDJ) {
            this.adUnLockDJ = adUnLockDJ;
        }
    }
}
