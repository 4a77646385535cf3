/*
 * Base for ads that limit how often they may be shown and that track whether a load is pending.
 * onAdShown stamps the show time, and canShow compares the current time against that stamp only
 * when time limiting is switched on. setAdSizeFromName maps a position name to a size code and
 * passes it to the applyAdSize hook, which subclasses override.
 */
package com.lordavia.ad.base;

/**
 * 该类为基础广告类，处理广告时间间隔问题
 */
public abstract class TimedAd extends IntermediateAd {
    private int adSize = 0;
    private boolean pending = false;
    private boolean timeLimited = false;    // 时间限制，默认为false
    private long intervalMillis = 30 * 1000;   // 时间间隔
    private long lastShownTime = 0;     // 上次显示的时间

    protected boolean canShow() {
        // For example, with limiting on, the default 30000 ms interval and a last show at 10000:
        // at 40000 the gap is exactly 30000, which is not greater, so the ad is refused; at 40001
        // it is allowed.
        return (!timeLimited || System.currentTimeMillis() - lastShownTime > intervalMillis);
    }

    @Override
    protected void onAdShown() {
        super.onAdShown();
        lastShownTime = System.currentTimeMillis();
    }

    public void setTimeLimited(boolean limited) {
        this.timeLimited = limited;
    }

    public void applyAdSize(int size) {
        //by default do nothing
    }
    protected int getAdSize(){
        return adSize;
    }

    /**
     * 广告还在加载中
     */
    protected boolean isPending(){
        return pending;
    }
    protected void clearPending(){
        this.pending = false;
    }
    public void setAdSizeFromName(String position) {
        int realSize;
        // The checks run in order, so a name containing both "small" and "big" gives 2. A name
        // matching none of them also gives 2, and a null position throws.
        if (position.contains("small")) {
            realSize = 2;
        } else if (position.contains("big")) {
            realSize = 1;
        }else if (position.contains("middle")){
            realSize = 3;
        }
        else {
            realSize = 2;
        }
        applyAdSize(realSize);
    }
    protected void markPending(){
        this.pending = true;
    }
}
