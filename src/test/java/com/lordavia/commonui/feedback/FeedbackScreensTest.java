/*
 * Drives the feedback screens (the hub, the new-ticket form, the ticket detail and the full
 * question list) under Robolectric against the server that ServerScreens starts once per class,
 * seeded with six questions. Before each test the client is set up again and a user signed in, and
 * every test expects that user to start with no tickets. Screens are moved along with
 * ServerScreens' tap, type and waitFor helpers, and results between screens are handed over by
 * hand with receiveResult. The server's state is then checked directly through CommonApi calls and
 * its log, and the last two tests point the client at a dead port before pulling to refresh.
 */
package com.lordavia.commonui.feedback;

import org.junit.Rule;
import com.lordavia.commonapi.util.FreshEventBus;
import static com.lordavia.commonui.ServerScreens.admin;
import static com.lordavia.commonui.ServerScreens.call;
import static com.lordavia.commonui.ServerScreens.signUp;
import static com.lordavia.commonui.ServerScreens.tap;
import static com.lordavia.commonui.ServerScreens.type;
import static com.lordavia.commonui.ServerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.RepairDetail;
import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonui.R;
import com.lordavia.commonui.ServerScreens;
import com.lordavia.metaldecector.net.ApiManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The feedback screens against the server stand-in, with a user signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {
    @Rule
    public final FreshEventBus freshEventBus = new FreshEventBus();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerScreens.start();
        // Seeds questions numbered 1 to 6; the hub is expected to show five of them and the full
        // list all six.
        for (int i = 1; i <= 6; i++) {
            admin("POST", "/admin/questions", ("{\"question\":\"Question " + i + "\",\"answer\":\"Answer " + i + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    @AfterClass
    public static void stopServer() {
        ServerScreens.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before signUp, which makes its requests through the client set up here.
        ServerScreens.setUpClient();
        signUp();
    }

    /**
     * Row count of the RecyclerView with the given id; its adapter must already be attached, since
     * getAdapter() returns null otherwise and this call then throws.
     */
    private static int rows(Activity activity, int list) {
        RecyclerView recycler = activity.findViewById(list);
        return recycler.getAdapter().getItemCount();
    }

    /** A gallery picture as the picker hands it back. */
    private static Uri picture(Activity activity) throws Exception {
        // Always the same name in the cache directory, so a later call overwrites the earlier
        // file; the server later stores the upload under a name ending in .png.
        File file = new File(activity.getCacheDir(), "shot.png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        return Uri.fromFile(file);
    }

    /** Points the client at a port where nothing answers, as with no network. */
    private static void goOffline() {
        // The current address is saved to be put back; it must be non-null, because
        // System.setProperty rejects a null value.
        String server = System.getProperty("lordavia.server");
        System.setProperty("lordavia.server", "http://127.0.0.1:1/");
        // ApiManager.init runs while the property names port 1 on the loopback, where nothing
        // listens, so the client it sets up gets no answer; the property is restored straight
        // after.
        ApiManager.init((Application) RuntimeEnvironment.getApplication());
        System.setProperty("lordavia.server", server);
    }

    /** Pulls the list down as the user does, then waits until its spinner stops. */
    private static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // The layout's private listener field is read by reflection and its onRefresh called,
        // taking the place of a drag gesture; if the library renamed the field, getDeclaredField
        // would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The screen's refresh handler must show the spinner at once, and the wait passes only
        // once the failed request has turned it off again.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void listsFaqAndTicketsAndCreatesATicketWithAnImage() throws Exception {
        // Six questions were seeded but the hub lists five, and with no tickets it shows the
        // empty-record text.
        FeedbackActivity hub = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The questions and the tickets are two requests; either may answer first.
        waitFor(() -> rows(hub, R.id.more_questions_rv) == 5 && hub.findViewById(R.id.no_feedback_record_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.no_feedback_record_tv).getVisibility());

        // The form is started for a result, and its request intent is kept so the hub can be
        // answered with it later.
        tap(hub, R.id.feedback_new);
        ShadowActivity.IntentForResult toNew = shadowOf(hub).getNextStartedActivityForResult();
        NewFeedBackActivity create = Robolectric.buildActivity(NewFeedBackActivity.class, toNew.intent).setup().get();
        // Submitting with no description only shows the prompt toast and leaves the form open.
        tap(create, R.id.submit);
        assertEquals(create.getString(R.string.prease_describe_adviceandproblem), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());

        type(create, R.id.content_et, "The needle sticks");
        type(create, R.id.contact_et, "me@mail.example");
        RecyclerView images = create.findViewById(R.id.images_rv);
        // Measuring and laying out the list creates its view holders, without which
        // findViewHolderForAdapterPosition returns null; position 0 holds the add-picture button.
        images.measure(0, 0);
        images.layout(0, 0, 1000, 200);
        assertTrue(images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.add_tv).performClick());
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        // The picker's result carries the picture's file Uri as its data, the way a gallery
        // answers.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(create)));
        tap(create, R.id.submit);
        // The form closes itself once the ticket is sent and reports RESULT_OK to its caller.
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // The result goes back to the hub matched through the original request intent, and the hub
        // then has to show the single new ticket.
        shadowOf(hub).receiveResult(toNew.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(hub, R.id.feedback_history_rv) == 1);
        // The ticket is read back from the server: its first record holds the typed text and one
        // image path under image_assets/feedback/ ending in .png, and the log line confirms where
        // that file was stored.
        List<RepairHistoryBean> tickets = call(() -> CommonApi.getUserManager().getRepairs()).getData();
        RepairDetail detail = call(() -> CommonApi.getUserManager().getRepairDetail(tickets.get(0).getId())).getData();
        assertEquals("The needle sticks", detail.getRecords().get(0).getContent());
        String image = detail.getRecords().get(0).getImages().get(0);
        assertTrue(image.startsWith("image_assets/feedback/") && image.endsWith(".png"));
        assertTrue(ServerScreens.logText().contains("stored /metaldetector-assets/" + image));
    }

    @Test
    public void anOpenHubListsATicketCreatedFromElsewhere() throws Exception {
        // The hub stays open while another screen creates a ticket; no result reaches it, yet its
        // history must grow to one row.
        FeedbackActivity hub = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        waitFor(() -> hub.findViewById(R.id.no_feedback_record_tv).getVisibility() == View.VISIBLE);
        // As the VIP screens' feedback buttons start it, not for a result.
        NewFeedBackActivity create = Robolectric.buildActivity(NewFeedBackActivity.class).setup().get();
        type(create, R.id.content_et, "The VIP did not arrive");
        tap(create, R.id.submit);
        waitFor(() -> rows(hub, R.id.feedback_history_rv) == 1);
    }

    @Test
    public void repliesWithTextAndImageAndClosesTheTicket() throws Exception {
        // Created through the API rather than the form; the returned id is used later to read the
        // ticket's records.
        String id = call(() -> CommonApi.getUserManager().createRepair(1, "It beeps", null, "", "")).getData().getId();
        // Index 0 is this ticket, since the user started with none.
        RepairHistoryBean ticket = call(() -> CommonApi.getUserManager().getRepairs()).getData().get(0);
        Intent open = new Intent().putExtra("EXTRA_REPAIR_REPAIR_HISTORY_BEAN", ticket);
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, open).setup().get();
        // One row is the ticket's opening record.
        waitFor(() -> rows(detail, R.id.feedback_rv) == 1);

        type(detail, R.id.content_et, "Still beeping");
        tap(detail, R.id.send);
        // A sent reply adds a second row and empties the input.
        waitFor(() -> rows(detail, R.id.feedback_rv) == 2);
        assertEquals("", ((TextView) detail.findViewById(R.id.content_et)).getText().toString());

        // Storage permissions are granted first so that the picture button goes straight to the
        // picker.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(detail, R.id.send_img);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(detail)));
        // The picked picture is sent with no further tap and becomes the third row, which is index
        // 2 in the server's records.
        waitFor(() -> rows(detail, R.id.feedback_rv) == 3);
        List<RepairDetail.Record> records = call(() -> CommonApi.getUserManager().getRepairDetail(id)).getData().getRecords();
        String image = records.get(2).getImages().get(0);
        assertTrue(ServerScreens.logText().contains("stored /metaldetector-assets/" + image));

        // Ending the ticket closes the screen; the ticket is fetched again so the reopened screen
        // gets its closed state and hides the reply bar.
        tap(detail, R.id.end_feedback);
        waitFor(detail::isFinishing);
        RepairHistoryBean closed = call(() -> CommonApi.getUserManager().getRepairs()).getData().get(0);
        FeedbackDetailActivity reopened = Robolectric.buildActivity(FeedbackDetailActivity.class,
                new Intent().putExtra("EXTRA_REPAIR_REPAIR_HISTORY_BEAN", closed)).setup().get();
        assertEquals(View.GONE, reopened.findViewById(R.id.bottom_LL).getVisibility());
    }

    @Test
    public void moreQuestionsListsAllFaq() throws Exception {
        MoreQuestionActivity more = Robolectric.buildActivity(MoreQuestionActivity.class).setup().get();
        // All six seeded questions, where the hub shows five.
        waitFor(() -> rows(more, R.id.more_questions_rv) == 6);
        assertEquals(more.getString(R.string.frequently_asked_questions),
                ((TextView) more.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void aTicketsRefreshWithNoNetworkStopsItsSpinner() throws Exception {
        // A ticket to open, so the detail screen has records to refresh.
        call(() -> CommonApi.getUserManager().createRepair(1, "It beeps", null, "", ""));
        RepairHistoryBean ticket = call(() -> CommonApi.getUserManager().getRepairs()).getData().get(0);
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class,
                new Intent().putExtra("EXTRA_REPAIR_REPAIR_HISTORY_BEAN", ticket)).setup().get();
        waitFor(() -> rows(detail, R.id.feedback_rv) == 1);
        // The connection is cut only after the first load, so the pull's request is the one that
        // fails.
        goOffline();
        pullToRefresh(detail);
    }

    @Test
    public void moreQuestionsRefreshWithNoNetworkStopsItsSpinner() throws Exception {
        MoreQuestionActivity more = Robolectric.buildActivity(MoreQuestionActivity.class).setup().get();
        waitFor(() -> rows(more, R.id.more_questions_rv) == 6);
        // As in the ticket case, the list is loaded first and only the refresh meets the dead
        // port.
        goOffline();
        pullToRefresh(more);
    }
}
