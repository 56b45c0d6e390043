/*
 * Drives floatModule through its JS-facing methods on a Robolectric host Activity and checks two
 * outputs: the JSON payloads JS receives, and the overlay window that HostExample.overlay finds.
 * Each test starts from a fresh Activity and module with overlay permission granted. show() passes
 * a two-voice list and then idles the main looper, so the asserts see the work the call posted.
 * The touch, tap and row helpers reach into the overlay, so show() must have attached it first, or
 * they throw NullPointerException.
 */
package uni.dcloud.io.uniplugin_richalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the host can ask of the plug-in, through floatModule as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class FloatModuleTest {
    /**
     * Every payload sent through js, as a string in the order sent; tests compare the whole list
     * or only the last entry.
     */
    private final List<String> payloads = new ArrayList<>();
    /**
     * MapSortField sorts map keys, which is why the expected strings list keys alphabetically,
     * e.g. chooseStatusTag before type.
     */
    private final UniJSCallback js =
            data -> payloads.add(JSON.toJSONString(data, SerializerFeature.MapSortField));
    private HostActivity host;
    private floatModule module;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new floatModule();
        // Set before any module call, the order the host keeps.
        module.mUniSDKInstance = new UniSDKInstance(host);
        // Tests that need the permission missing switch it off before their first call.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * choose picks the starting delay option: 0 means no delay, 2 makes the list show 2S, and 3
     * counts down 3S, 2S, 1S before sending.
     */
    private void show(int choose) {
        module.show(JSON.parseObject("{\"content\":[{\"voiceName\":\"a\",\"voiceUrl\":\"u1\"},"
                + "{\"voiceName\":\"b\",\"voiceUrl\":\"u2\"}],\"ysStatusPosition\":{\"choose\":"
                + choose + "}}"), js);
        // Runs what the call posted to the main looper before the test goes on.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        // Throws NullPointerException when no overlay is attached.
        return HostExample.overlay(host).findViewById(id);
    }

    private boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void touch(int action, float x, float y) {
        // Both event times are 0, and every event goes to the overlay root rather than to a child
        // view.
        HostExample.overlay(host).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tapBall() {
        // Down and up at one point with no move in between counts as a tap; the drag test adds
        // moves.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        idle();
    }

    private View row(int position, int id) {
        RecyclerView list = (RecyclerView) view(R.id.data_list);
        // Works only for rows the RecyclerView has laid out; an unbound position gives a null
        // holder and a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String lastJs() {
        // Throws IndexOutOfBoundsException when nothing has been sent yet.
        return payloads.get(payloads.size() - 1);
    }

    @Test
    public void permissionFollowsSettings() {
        // Each payload mirrors the permission at the time of the call, so the second call reports
        // false.
        module.getXfcQX(js);
        ShadowSettings.setCanDrawOverlays(false);
        module.getXfcQX(js);
        assertEquals("[{\"haveQuanxian\":true}, {\"haveQuanxian\":false}]", payloads.toString());
    }

    @Test
    public void askOpensSettingsAndReportsResult() {
        ShadowSettings.setCanDrawOverlays(false);
        // Expected: the overlay-permission settings screen for this package, started for result
        // with request code 0.
        module.goXfcQX(js);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(0, asked.requestCode);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", asked.intent.getAction());
        assertEquals("package:uni.dcloud.io.uniplugin_richalert", asked.intent.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // Result code 0 is RESULT_CANCELED, yet true is expected: the permission at return time
        // decides the value, not the result code.
        module.onActivityResult(0, 0, null);
        assertEquals("[{\"haveQuanxian\":true}]", payloads.toString());
    }

    @Test
    public void showWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        show(0);
        // A refused show toasts, starts the same settings request and attaches no overlay.
        assertEquals("当前无权限，请授权", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(host).getNextStartedActivityForResult().requestCode);
        assertNull(HostExample.overlay(host));
    }

    @Test
    public void showAddsOverlayWithBallAtMidHeight() {
        show(0);
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) HostExample.overlay(host).getLayoutParams();
        assertEquals(0, params.x);
        // The ball starts at x 0 and at half the screen height, e.g. y 400 on an 800-pixel-tall
        // display.
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels / 2, params.y);
        assertTrue(shows(R.id.fload_img));
        // Only the ball starts visible; the list, the delay options and the send panel start
        // hidden.
        assertTrue(!shows(R.id.data_list_layout) && !shows(R.id.data_list_layout_ys)
                && !shows(R.id.sendlayout));
    }

    @Test
    public void hiddenOnlyOnceConnected_thenShowAgain() {
        // Before any show there is nothing to hide, and no payload is sent.
        module.hidden(js);
        assertTrue(payloads.isEmpty());
        show(0);
        module.hidden(js);
        assertEquals("{\"hidden\":\"1\"}", lastJs());
        // Hiding keeps the window attached but GONE; the next show makes that same window visible
        // again.
        assertEquals(View.GONE, HostExample.overlay(host).getVisibility());
        show(0);
        assertEquals(View.VISIBLE, HostExample.overlay(host).getVisibility());
    }

    @Test
    public void destroyUnbindsAndRemovesOverlayOnce() {
        show(0);
        module.destroy();
        // A second destroy must not unbind again: the list holds the module exactly once, as its
        // own ServiceConnection.
        module.destroy();
        assertNull(HostExample.overlay(host));
        assertEquals(Collections.singletonList(module),
                shadowOf(host.getApplication()).getUnboundServiceConnections());
    }

    @Test
    public void tapOpensListWithDelayLabel() {
        show(0);
        tapBall();
        // Opening the list sends backCancel even when nothing is counting down.
        assertEquals("{\"type\":\"backCancel\"}", lastJs());
        assertTrue(shows(R.id.data_list_layout) && !shows(R.id.fload_img));
        // getChildCount counts laid-out rows, so both voices must fit on screen.
        assertEquals(2, ((RecyclerView) view(R.id.data_list)).getChildCount());
        assertEquals("b", ((TextView) row(1, R.id.voiceName)).getText().toString());
        assertEquals("不延迟", ((TextView) view(R.id.yc_txt)).getText().toString());
        // Back to the ball first, so that the next tap reopens the list with option 2's label.
        view(R.id.fanhui_layout).performClick();
        show(2);
        tapBall();
        assertEquals("2S", ((TextView) view(R.id.yc_txt)).getText().toString());
    }

    @Test
    public void dragMovesByDeltasWithoutTap() throws InterruptedException {
        show(0);
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) HostExample.overlay(host).getLayoutParams();
        int startY = params.y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 112, 105);
        touch(MotionEvent.ACTION_MOVE, 120, 125);
        Thread.sleep(160);
        touch(MotionEvent.ACTION_UP, 120, 125);
        idle();
        // The window moves by the sum of the move deltas: x goes 100 to 112 to 120, so +20; y goes
        // 100 to 105 to 125, so +25.
        assertEquals(20, params.x);
        assertEquals(startY + 25, params.y);
        // A drag sends nothing and leaves the list closed.
        assertTrue(payloads.isEmpty() && shows(R.id.fload_img));
    }

    @Test
    public void sendOpensSendPanel() {
        show(0);
        tapBall();
        row(0, R.id.sendBtm).performClick();
        // With no delay, send reports the voice at once and switches to the send panel, which
        // shows the voice's name.
        assertEquals("{\"type\":\"voiceClick\",\"voiceName\":\"a\",\"voiceUrl\":\"u1\"}", lastJs());
        assertTrue(shows(R.id.sendlayout) && !shows(R.id.data_list_layout));
        assertEquals("a", ((TextView) view(R.id.text_show)).getText().toString());
    }

    @Test
    public void delayedSendCountsDownThenSends() {
        show(3);
        tapBall();
        row(1, R.id.sendBtm).performClick();
        // A second click must still give exactly one voiceClick, which the frequency check below
        // proves.
        row(1, R.id.sendBtm).performClick();
        for (String label : new String[] {"3S", "2S", "1S"}) {
            idle();
            assertEquals(label, ((TextView) row(1, R.id.djsTxt)).getText().toString());
            // While counting down, the row shows the countdown text in place of its play icon.
            assertTrue(row(1, R.id.djsTxt).isShown() && !row(1, R.id.imagePlay).isShown());
            // Nothing is sent during the countdown.
            assertEquals("{\"type\":\"backCancel\"}", lastJs());
            // Each second of looper time lowers the label by one; the send follows the third
            // second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        idle();
        String sent = "{\"type\":\"voiceClick\",\"voiceName\":\"b\",\"voiceUrl\":\"u2\"}";
        assertEquals(1, Collections.frequency(payloads, sent));
        assertTrue(shows(R.id.sendlayout));
    }

    @Test
    public void tapNamePlaysOrSendsAfterDelay() {
        show(0);
        tapBall();
        row(0, R.id.voiceName).performClick();
        // With no delay, tapping a name asks JS to play the voice instead of sending it.
        assertEquals("{\"type\":\"voicePlayClick\",\"voiceName\":\"a\",\"voiceUrl\":\"u1\"}",
                lastJs());
        view(R.id.fanhui_layout).performClick();
        show(1);
        tapBall();
        // Under option 1 the same tap sends, one second later.
        row(0, R.id.voiceName).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"type\":\"voiceClick\",\"voiceName\":\"a\",\"voiceUrl\":\"u1\"}", lastJs());
    }

    @Test
    public void eachOptionIsTheOnlyOneChosen_andSaveReportsIt() {
        // The position of each id is the chooseStatusTag that JS gets, from 0 to 5.
        int[] options = {R.id.no_yc, R.id.no_yc_1, R.id.no_yc_2, R.id.no_yc_3, R.id.no_yc_4,
                R.id.no_yc_5};
        show(0);
        tapBall();
        Resources res = host.getResources();
        for (int chosen = 0; chosen < options.length; chosen++) {
            view(R.id.yc_layout).performClick();
            assertTrue(shows(R.id.data_list_layout_ys) && !shows(R.id.data_list_layout));
            view(options[chosen]).performClick();
            for (int i = 0; i < options.length; i++) {
                TextView option = (TextView) view(options[i]);
                // Constant states are compared because getDrawable returns a new Drawable on each
                // call; only the chosen option may have ys_yes and the choose color.
                assertEquals(res.getDrawable(i == chosen ? R.drawable.ys_yes : R.drawable.ys_no)
                        .getConstantState(), option.getBackground().getConstantState());
                assertEquals(res.getColor(i == chosen ? R.color.choose : R.color.unchoose),
                        option.getCurrentTextColor());
            }
            view(R.id.save).performClick();
            // Saving reports the index and returns to the list; e.g. no_yc_3 sends chooseStatusTag
            // 3.
            assertEquals("{\"chooseStatusTag\":" + chosen + ",\"type\":\"ycClick\"}", lastJs());
            assertTrue(shows(R.id.data_list_layout) && !shows(R.id.data_list_layout_ys));
        }
        view(R.id.fanhui_layout).performClick();
        tapBall();
        assertEquals("5S", ((TextView) view(R.id.yc_txt)).getText().toString());
        row(0, R.id.sendBtm).performClick();
        // Four seconds into the five-second delay of option 5 nothing is sent yet; the send comes
        // with the fifth second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("{\"type\":\"backCancel\"}", lastJs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"type\":\"voiceClick\",\"voiceName\":\"a\",\"voiceUrl\":\"u1\"}", lastJs());
    }

    @Test
    public void backControls() {
        show(0);
        tapBall();
        row(0, R.id.sendBtm).performClick();
        view(R.id.fanhui_sendlayout).performClick();
        assertTrue(shows(R.id.data_list_layout) && !shows(R.id.sendlayout));
        view(R.id.yc_layout).performClick();
        view(R.id.no_yc_3).performClick();
        // Back from the options does not save: the label stays 不延迟 although no_yc_3 was tapped.
        view(R.id.fanhui_layout_ys).performClick();
        assertTrue(shows(R.id.data_list_layout) && !shows(R.id.data_list_layout_ys));
        assertEquals("不延迟", ((TextView) view(R.id.yc_txt)).getText().toString());
        view(R.id.fanhui_layout).performClick();
        // Back from the list sends nothing, so the last payload is still the earlier send.
        assertTrue(shows(R.id.fload_img) && !shows(R.id.data_list_layout));
        assertEquals("{\"type\":\"voiceClick\",\"voiceName\":\"a\",\"voiceUrl\":\"u1\"}", lastJs());
    }

    @Test
    public void returnAppLaunchesOnlyWhenNotForeground() {
        ComponentName launcher = new ComponentName(host, HostActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers HostActivity as the package's launcher Activity, which returnApp is expected
        // to start.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = host.getApplicationInfo().processName;
        // Marks the app's own process, matched by process name, as the foreground process.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(host.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(process));
        show(0);
        tapBall();
        view(R.id.returnApp).performClick();
        // While the app is in the foreground, returnApp starts nothing.
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        view(R.id.returnApp).performClick();
        assertEquals(launcher, shadowOf(host.getApplication()).getNextStartedActivity().getComponent());
    }
}
