/*
 * Runs as a JUnit test only to replay a script; without the calls property, Paths.get gets null
 * and the run fails. Each line is applied, and the main looper is idled before new toasts, a
 * started-for-result intent and the overlay state are read. A request started for result is
 * remembered until the next overlay line answers it. FloatModuleTest reuses overlay() to find the
 * plug-in's window.
 */
package uni.dcloud.io.uniplugin_richalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the host's part and no more. It creates floatModule on a host Activity and
 * reads the calls file (-Dcalls) line by line, as the JS side would call:
 * "method [JSON argument]", "overlay on|off" (the user switches the permission in the settings;
 * an open settings screen then hands back its result), "destroy" (the page goes away).
 * After each line it prints what JS got and what Android showed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * One instance serves every callback parameter of every call, so the output does not tell
     * which callback fired.
     */
    static final UniJSCallback PRINT = data -> System.out.println("  JS got " + JSON.toJSONString(data));

    /** The plug-in's overlay window, or null while none is added. */
    static View overlay(Activity host) {
        // Holds the views added through the host's WindowManager; the first one with the overlay
        // window type is taken, and others, such as the Activity's own window, are skipped.
        ShadowWindowManagerImpl windows = Shadow.extract(host.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        floatModule module = new floatModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        Integer openRequest = null;
        int toasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits at the first space only, so the JSON argument may hold spaces; e.g. show
            // {"a": 1} gives show and the whole object.
            String[] words = line.trim().split(" ", 2);
            // A blank line gives one empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("overlay")) {
                // Any word other than on turns the permission off.
                ShadowSettings.setCanDrawOverlays(words[1].equals("on"));
                if (openRequest != null) {
                    // Answers the pending settings request as cancelled, as when the user backs
                    // out of that screen.
                    module.onActivityResult(openRequest, Activity.RESULT_CANCELED, null);
                    // Cleared so that each settings screen is answered only once.
                    openRequest = null;
                }
            } else if (words[0].equals("destroy")) {
                module.destroy();
            } else {
                call(module, words[0], words.length > 1 ? words[1] : null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Comparing with the running count prints each line's newest toast once; earlier
            // toasts from the same line are not printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Reading the entry consumes it, so each start is printed once.
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null) {
                openRequest = started.requestCode;
                System.out.println("  started for result " + started.requestCode + ": "
                        + started.intent.getAction() + " " + started.intent.getData());
            }
            View overlay = overlay(host);
            System.out.println("  overlay: " + (overlay == null ? "not attached" : "attached, "
                    + (overlay.getVisibility() == View.VISIBLE ? "visible" : "hidden")));
        }
    }

    /**
     * Takes the first public method with the given name that carries UniJSMethod; methods without
     * the annotation cannot be called from the script.
     */
    private static void call(Object module, String name, String argument) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Callback parameters get PRINT, and every other parameter gets the line's
                    // argument parsed as a JSON object.
                    args[i] = types[i] == UniJSCallback.class ? PRINT : JSON.parseObject(argument);
                }
                method.invoke(module, args);
                return;
            }
        }
        // An unknown or unannotated name is reported, and the script goes on.
        System.out.println("  no @UniJSMethod " + name);
    }
}
