/*
 * Walks the account screens in Robolectric against the AppServer from ServerScreens the way a user
 * would: typing into fields, tapping views, handing activity results back by hand, and reading
 * mailed codes and links from the server's log. Every test starts signed out through setUp and
 * creates its own account with signUp where it needs one. Results are checked on screen and by
 * asking the server for the stored user. The server runs once for the class, so accounts from
 * earlier tests remain on it. Schedulers stay real here, so every wait goes through waitFor
 * polling the main looper.
 */
package com.lordavia.commonui.account;

import static com.lordavia.commonui.ServerScreens.admin;
import static com.lordavia.commonui.ServerScreens.codeFromLog;
import static com.lordavia.commonui.ServerScreens.fromLog;
import static com.lordavia.commonui.ServerScreens.logText;
import static com.lordavia.commonui.ServerScreens.serverUser;
import static com.lordavia.commonui.ServerScreens.signUp;
import static com.lordavia.commonui.ServerScreens.tap;
import static com.lordavia.commonui.ServerScreens.type;
import static com.lordavia.commonui.ServerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.LoginingInfo;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonui.R;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.commonui.account.act.EditUserActivity;
import com.lordavia.commonui.account.act.EmailActivity;
import com.lordavia.commonui.account.act.EmailRegisterActivity;
import com.lordavia.commonui.account.act.ForgetActivity;
import com.lordavia.commonui.account.act.LoginActivity;
import com.lordavia.commonui.account.act.PhoneBindActivity;
import com.lordavia.commonui.account.act.UserInfoActivity;
import com.lordavia.commonui.account.act.UserSecurityActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

/**
 * The account screens against the server stand-in: registration, login, password reset, profile
 * changes, binding, logging out and deleting the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
    }

    @Before
    public void setUp() {
        ServerScreens.setUpClient();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the screen's views exist and the loading it
        // starts has begun before the test touches it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static boolean loggedIn() {
        return CommonApi.getUserManager().isLoggedIn();
    }

    @Test
    public void registersWithTheMailedCodeThenLogsOutAndIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        tap(login, R.id.reg);
        ShadowActivity.IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        // Request code 1 is the registration request; the result goes back with this same intent
        // below.
        assertEquals(1, toRegister.requestCode);
        EmailRegisterActivity register = open(EmailRegisterActivity.class, toRegister.intent);

        String email = "new.user@mail.example";
        type(register, R.id.email_input, email);
        tap(register, R.id.get_code);
        TextView getCode = register.findViewById(R.id.get_code);
        // The button text turning into a bracketed countdown shows that the send request was
        // answered, so the code is already in the log.
        waitFor(() -> getCode.getText().toString().startsWith("("));
        type(register, R.id.code_input, codeFromLog(email));
        type(register, R.id.password_input, "secret1");
        type(register, R.id.password_input_two, "secret1");
        // Counts get_user_info entries before registering, so the later wait can tell when the
        // login's background refresh has reached the server.
        int fetches = logText().split("get_user_info").length;
        tap(register, R.id.register_tv);
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Robolectric does not pass results between screens, so the login screen receives the
        // registration's OK by hand and should then finish.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertTrue(loggedIn());
        // The login's background refresh replaces the user; let it land before the logout.
        waitFor(() -> logText().split("get_user_info").length > fetches);
        // The request showing up in the log doesn't mean its answer has been applied yet; the
        // pause and one more idle let it land before the logout.
        Thread.sleep(200);
        waitFor(() -> true);

        UserInfoActivity info = open(UserInfoActivity.class, null);
        // The load view going away marks the user info request as done.
        waitFor(() -> info.findViewById(R.id.load).getVisibility() == View.GONE);
        assertEquals(email, ((TextView) info.findViewById(R.id.tv_email_phone)).getText().toString());
        tap(info, R.id.logout);
        assertFalse(loggedIn());
        assertTrue(info.isFinishing());

        LoginActivity again = open(LoginActivity.class, null);
        type(again, R.id.email_input, email);
        type(again, R.id.password_input, "secret1");
        tap(again, R.id.login_tv);
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(email, CommonApi.getUserManager().getUser().getEmail());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAnEmptyEmail() throws Exception {
        // Signs up and then logs out, so the account exists on the server but nobody is signed in.
        String email = signUp();
        CommonApi.getUserManager().logout();
        LoginActivity login = open(LoginActivity.class, null);

        // With empty fields, the screen refuses before sending any request and shows correct_num.
        tap(login, R.id.login_tv);
        assertEquals(login.getString(R.string.correct_num), ShadowToast.getTextOfLatestToast());

        type(login, R.id.email_input, email);
        type(login, R.id.password_input, "wrong");
        tap(login, R.id.login_tv);
        waitFor(() -> login.findViewById(R.id.load).getVisibility() == View.GONE);
        // The server's refusal shows login_no, and the screen stays open and signed out.
        assertEquals(login.getString(R.string.login_no), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(loggedIn());
    }

    @Test
    public void theResetMailsLinkSetsANewPasswordForTheLogin() throws Exception {
        String email = signUp();
        CommonApi.getUserManager().logout();
        ForgetActivity forget = open(ForgetActivity.class, null);
        type(forget, R.id.email_input, email);
        tap(forget, R.id.forget_tv);
        // ok_email appears once the reset request has succeeded, by which point the mail's link is
        // in the log.
        waitFor(() -> forget.findViewById(R.id.ok_email).getVisibility() == View.VISIBLE);
        tap(forget, R.id.back);
        // Going back hands the typed email to the caller as the email extra.
        assertEquals(email, shadowOf(forget).getResultIntent().getStringExtra("email"));

        // The person follows the mail's link from the server's log with the new password.
        admin("GET", fromLog("reset password for " + Pattern.quote(email) + ": GET (\\S+)") + "secret2", null);
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.email_input, email);
        type(login, R.id.password_input, "secret1");
        tap(login, R.id.login_tv);
        waitFor(() -> login.findViewById(R.id.load).getVisibility() == View.GONE);
        // The old password is refused after the reset.
        assertEquals(login.getString(R.string.login_no), ShadowToast.getTextOfLatestToast());
        type(login, R.id.password_input, "secret2");
        tap(login, R.id.login_tv);
        waitFor(login::isFinishing);
        assertTrue(loggedIn());
    }

    @Test
    public void profileChangesReachTheServer() throws Exception {
        signUp();
        UserInfoActivity info = open(UserInfoActivity.class, null);
        waitFor(() -> info.findViewById(R.id.load).getVisibility() == View.GONE);

        tap(info, R.id.ll_nickName);
        ShadowActivity.IntentForResult toEdit = shadowOf(info).getNextStartedActivityForResult();
        EditUserActivity edit = open(EditUserActivity.class, toEdit.intent);
        type(edit, R.id.input, "Neo");
        tap(edit, R.id.ok);
        waitFor(edit::isFinishing);
        // Checked on the server rather than on screen, so the save must really have reached it.
        assertEquals("Neo", serverUser().getE_name());

        tap(info, R.id.ll_sex);
        // The sex choice is a PopupWindow; woman is expected to be stored as 1.
        PopupWindow sexPopup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(sexPopup.getContentView().findViewById(R.id.woman).performClick());
        waitFor(() -> info.findViewById(R.id.load).getVisibility() == View.GONE);
        assertEquals(1, serverUser().getE_sex());

        tap(info, R.id.ll_birth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is March, and the server should store 1990-3-7
        // without zero padding.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> info.findViewById(R.id.load).getVisibility() == View.GONE);
        assertEquals("1990-3-7", serverUser().getE_birthday());
        // Sex is checked again to show that saving the birthday left it unchanged.
        assertEquals(1, serverUser().getE_sex());
    }

    @Test
    public void aNameTypedWithNoStartingValueCanBeSaved() {
        // Opened with no intent, so the field starts with no value.
        EditUserActivity edit = open(EditUserActivity.class, null);
        type(edit, R.id.input, "Neo");
        assertTrue(edit.findViewById(R.id.ok).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropsThePickedPictureThenUploadsAndShowsIt() throws Exception {
        signUp();
        UserInfoActivity info = open(UserInfoActivity.class, null);
        waitFor(() -> info.findViewById(R.id.load).getVisibility() == View.GONE);
        // Granted up front so that the album choice can start the picker.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        tap(info, R.id.ll_user_img);
        PopupWindow photoPopup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(photoPopup.getContentView().findViewById(R.id.album).performClick());
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        // Request code 1 is the picker; 2 below is the crop.
        assertEquals(1, pick.requestCode);
        File picked = image(new File(info.getCacheDir(), "picked.png"));
        // The picked file's URI comes back as the result's data, and the info screen then starts
        // the crop.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(2, crop.requestCode);
        UCropActivity cropScreen = open(UCropActivity.class, crop.intent);
        UCropView cropView = (UCropView) cropScreen.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // Waits until the image has been loaded into the crop view before pressing crop.
        waitFor(() -> cropView.getCropImageView().getDrawable() != null);
        shadowOf(cropScreen).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitFor(cropScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        Intent result = shadowOf(cropScreen).getResultIntent();
        Bitmap cropped = BitmapFactory.decodeFile(UCrop.getOutput(result).getPath());
        // The output must be square, although the 60 by 40 source is not.
        assertEquals(cropped.getWidth(), cropped.getHeight());

        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, result);
        // The upload and the profile update are asynchronous, so the server is polled until it
        // reports an image.
        waitFor(() -> serverUserImage() != null);
        assertTrue(serverUserImage().startsWith("image_assets/user_info/"));
        // The server log names the stored object under the assets path with the same image key.
        assertTrue(ServerScreens.logText().contains("stored /metaldetector-assets/" + serverUserImage()));
        ImageView picture = info.findViewById(R.id.user_img);
        // Blue above 200 at pixel (5,5) shows that the view displays the uploaded picture, which
        // is solid blue.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && Color.blue(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5)) > 200);
    }

    @Test
    public void cameraCaptureWritesThroughTheFileProvider() throws Exception {
        signUp();
        UserInfoActivity info = open(UserInfoActivity.class, null);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        tap(info, R.id.ll_user_img);
        PopupWindow photoPopup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(photoPopup.getContentView().findViewById(R.id.photograph).performClick());
        ShadowActivity.IntentForResult capture = shadowOf(info).getNextStartedActivityForResult();
        // Only the capture intent is checked; no camera result is fed back.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI must use the app's FileProvider authority, so the camera app can write to
        // the app's file.
        assertEquals("com.lordavia.metaldetector.cn.fileprovider", output.getAuthority());
    }

    @Test
    public void emailFieldSuggestsMailDomains() {
        LoginActivity login = open(LoginActivity.class, null);
        com.lordavia.commonui.view.AutoComplete email = login.findViewById(R.id.email_input);
        email.setText("bob@g");
        // Typing past the @ narrows the suggestions to the single matching domain.
        assertEquals("bob@gmail.com", email.getAdapter().getItem(0));
        assertEquals(1, email.getAdapter().getCount());
    }

    private static String serverUserImage() {
        try {
            // Turns exceptions into AssertionError, so this can run inside waitFor's
            // BooleanSupplier, which cannot throw checked exceptions.
            return serverUser().getE_image();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static File image(File file) throws Exception {
        // A solid blue 60 by 40 PNG: not square, so the crop has to change it, and one colour, so
        // any pixel can be checked.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void bindsAnEmailAndAPhone() throws Exception {
        signUp();
        Intent bindEmail = new Intent().putExtra("type", (short) 0);
        EmailActivity emailScreen = open(EmailActivity.class, bindEmail);
        type(emailScreen, R.id.email_input, "other@mail.example");
        tap(emailScreen, R.id.email_tv);
        // ll_email_send appears once the confirmation mail has been sent; the address changes on
        // the server only after the logged link is followed.
        waitFor(() -> emailScreen.findViewById(R.id.ll_email_send).getVisibility() == View.VISIBLE);
        String link = fromLog("confirm email other@mail.example: GET (\\S+)");
        admin("GET", link, null);
        assertEquals("other@mail.example", serverUser().getEmail());

        PhoneBindActivity phoneScreen = open(PhoneBindActivity.class, new Intent().putExtra("type", (short) 0));
        type(phoneScreen, R.id.phone_input, "13800138000");
        tap(phoneScreen, R.id.get_code);
        TextView getCode = phoneScreen.findViewById(R.id.get_code);
        waitFor(() -> getCode.getText().toString().startsWith("("));
        type(phoneScreen, R.id.code_input, codeFromLog("13800138000"));
        tap(phoneScreen, R.id.bind_phone);
        waitFor(phoneScreen::isFinishing);
        assertEquals("13800138000", serverUser().getMobile());
        // Checked locally too, so the signed-in user object was also updated by the binding.
        assertEquals("13800138000", CommonApi.getUserManager().getUser().getMobile());
    }

    @Test
    public void deletesTheAccountAfterBothConfirmations() throws Exception {
        String email = signUp();
        UserSecurityActivity security = open(UserSecurityActivity.class, null);
        tap(security, R.id.delete_account);
        // Yes on the first confirmation leads to a second AlertDialog, whose positive button backs
        // out and leaves the account signed in.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(loggedIn());

        tap(security, R.id.delete_account);
        // This time the warning's negative button is the one that goes ahead: it deletes the
        // account, logs out, toasts write_off_yes and closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(security::isFinishing);
        assertEquals(security.getString(R.string.write_off_yes), ShadowToast.getTextOfLatestToast());
        assertFalse(loggedIn());

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Logging in with the old credentials now gets a non-zero code from the server.
        assertNotEquals(0, ServerScreens.call(() -> CommonApi.getUserManager().login(activity, new LoginingInfo(email, "secret1", 3))).getCode());
    }
}
