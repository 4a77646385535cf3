/*
 * Keeps a count of distinct local days of use in LocalStore under three keys: first counted day,
 * last counted day and running total. startCounting records the first day once. setActive counts
 * later days, but only after that first day exists and no agreement is pending. Only the two flags
 * live in memory in the singleton, while the day keys persist across launches.
 */
package com.lordavia.commonapi.util;

import android.app.Activity;

import java.util.Calendar;

/**
 * Counts the days on which the app was used. Counting starts after the agreement is accepted; day 1
 * is the first counted day.
 */
public class DayCounter {
    private static DayCounter instance;
    private boolean agreementPending;
    private boolean active;

    private DayCounter() {
    }

    public static synchronized DayCounter getInstance() {
        if (instance == null) {
            instance = new DayCounter();
        }
        return instance;
    }

    public void setAgreementPending(boolean pending) {
        agreementPending = pending;
    }

    /**
     * Called once the agreement is accepted: starts counting (once) and counts today.
     */
    public void startCounting(Activity activity) {
        agreementPending = false;
        // 0 is getLong's default for an unset key, so the first day is written only on the first
        // call and kept afterwards.
        if (LocalStore.getInstance().getLong("KEY_DAY_COUNTER_FIRST_DAY") == 0) {
            LocalStore.getInstance().putLong("KEY_DAY_COUNTER_FIRST_DAY", today());
        }
        countToday();
    }

    /**
     * An active app counts today once counting has started.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active && !agreementPending && LocalStore.getInstance().getLong("KEY_DAY_COUNTER_FIRST_DAY") != 0) {
            countToday();
        }
    }

    private void countToday() {
        long day = today();
        // A second call on the same day finds the last day equal and adds nothing, so any number
        // of resumes count one day.
        if (LocalStore.getInstance().getLong("KEY_DAY_COUNTER_LAST_DAY") != day) {
            LocalStore.getInstance().putLong("KEY_DAY_COUNTER_LAST_DAY", day);
            LocalStore.getInstance().putInt("KEY_DAY_COUNTER_USED_DAYS", getUsedDays() + 1);
        }
    }

    /**
     * True once the first day of use is over.
     */
    public boolean isCountdownDone() {
        long first = LocalStore.getInstance().getLong("KEY_DAY_COUNTER_FIRST_DAY");
        // The comparison is strict, so this is false throughout the first day and true from the
        // next local day on.
        return first != 0 && today() > first;
    }

    /**
     * The index of today counted from the first day (1), or 0 before counting started.
     */
    public int getCurrentDay() {
        long first = LocalStore.getInstance().getLong("KEY_DAY_COUNTER_FIRST_DAY");
        // First day 19000 and today 19002 give 3. This counts calendar days whether used or not,
        // unlike getUsedDays.
        return first == 0 ? 0 : (int) (today() - first) + 1;
    }

    public int getUsedDays() {
        return LocalStore.getInstance().getInt("KEY_DAY_COUNTER_USED_DAYS");
    }

    /**
     * Local calendar days since the epoch.
     */
    private static long today() {
        Calendar c = Calendar.getInstance();
        // Adding the zone and DST offsets shifts the epoch count so the day changes at local
        // midnight rather than at UTC midnight.
        return (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 86400000L;
    }
}
