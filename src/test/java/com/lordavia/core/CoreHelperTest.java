/*
 * Checks that CoreHelper's feature switches follow the channel string given to its static
 * setChannel, that the application's ad flag shows up in CoreHelper, and that three settings rows
 * launch store intents. The channel is static state shared by every test in the run, so each test
 * sets it before calling getInstance. The After method puts it back to huawei_freeProd so later
 * tests start from the same channel whatever this one set.
 */
package com.lordavia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.lordavia.core.helper.CoreHelper;
import com.lordavia.metaldecector.SettingActivity;
import com.lordavia.metaldetector.cn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreHelperTest {

    @After
    public void restore() {
        CoreHelper.setChannel("huawei_freeProd");
    }

    @Test
    public void appChannelGivesHuaweiFreeProductionSwitches() {
        CoreHelper.setChannel("huawei_freeProd");
        // The instance is fetched after setChannel, and the assertions below rely on it answering
        // for the channel just set.
        CoreHelper helper = CoreHelper.getInstance();
        assertEquals("huawei_freeProd", helper.getChannel());
        // Each assertion joins several switches with && or ||, so a failure does not say which
        // switch changed; split the expression to find it.
        assertTrue(helper.isHuaweiPay() && helper.isUpdateCheckEnabled() && helper.isFreeVersion());
        assertTrue(helper.getPrivacyOptions() && helper.isAdAllowed() && helper.isPermissionRequestEnabled());
        assertFalse(helper.isGooglePay() || helper.isRestrictedMode() || helper.isEmailAccount() || helper.isDiscountDisabled());
    }

    @Test
    public void otherChannelsChangeTheSwitches() {
        CoreHelper.setChannel("google_paidTest");
        CoreHelper helper = CoreHelper.getInstance();
        assertTrue(helper.isGooglePay() && helper.isEmailAccount() && helper.isRestrictedMode());
        // Under google_paidTest every switch asserted true for huawei_freeProd that is listed here
        // reads false, and the pay, account and restricted switches read true.
        assertFalse(helper.isHuaweiPay() || helper.isFreeVersion() || helper.isAdAllowed() || helper.getPrivacyOptions());
    }

    @Test
    public void applicationTurnsAdsOffForAnAnonymousUser() {
        // MyApplication: neither logged in nor VIP.
        assertFalse(CoreHelper.getInstance().isAdsEnabled());
        ((AdBaseApplication) RuntimeEnvironment.getApplication()).setAdsEnabled(true);
        assertTrue(CoreHelper.getInstance().isAdsEnabled());
    }

    @Test
    public void settingsRowsOpenTheStore() {
        // setup() takes the activity through create, start and resume, so its rows are laid out
        // and respond to clicks.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.tv_downloadpro).performClick();
        // getNextStartedActivity removes intents in the order they were started, so each click's
        // intent is read straight after that click.
        assertEquals("market://details?id=com.lordavia.metaldetector.pro", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.tv_getapps).performClick();
        assertEquals("market://search?q=pub:Example%20Studio", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.tv_opinions).performClick();
        assertEquals("market://details?id=com.lordavia.metaldetector.cn", shadowOf(settings).getNextStartedActivity().getDataString());
        // The controller is torn down so the activity does not outlive the test.
        controller.pause().stop().destroy();
    }
}
