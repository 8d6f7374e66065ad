package com.pelrilia.mbsaen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennono.gamekit.android.entity.PackageSettings;
import com.rennono.gamekit.android.utils.GameKitBridge;
import com.rennono.gamekit.server.SdkServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays Unity's part and the device screen's part for the game under Robolectric: starts the SDK's
 * server stand-in on a free loopback port, points the SDK's server setting at it, launches the app's
 * launcher activity (the app's own Application runs from the manifest), then runs commands:
 * {@code call <Class>.<Method> [argument]}, {@code screen}, {@code tap <id name or text>},
 * {@code type <id name> <text>}, {@code back}, {@code wait [ms]}. In a typed text, {@code {code}}
 * stands for the last verification code the server stand-in printed. The activities the app starts
 * are created here, as the device would, and results go back to the activity that asked for them.
 * Must be used from a Robolectric test with a lazily created application.
 */
public class Host {
    private static final String CONFIG_DELAY = "{\"op\":\"set_config\",\"key\":\"configDelayMillis\",\"value\":";
    private static final Pattern CODE = Pattern.compile("verification code for \\S+: (\\S+)");

    public final SdkServer server;
    public final Application app;
    private final List<Screen> screens = new ArrayList<>();
    private final StringBuilder console = new StringBuilder();
    private String lastToast;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public Host() throws Exception {
        this(new String[0]);
    }

    /** As {@link #Host()}, with operator changes ({@link #admin} bodies) made on the server before the app starts. */
    public Host(String... adminOps) throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                String text = toString();
                reset();
                synchronized (console) {
                    console.append(text);
                }
                out.print(text);
                out.flush();
            }
        }, true));
        // The libraries' own https calls (Facebook's start-up settings) go to a closed loopback port: runs stay on this machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        server = new SdkServer(0).start();
        // As on a device, the server's config arrives after the game's first activity is up (the SDK
        // sets up its ads and community modules only then): the server holds it until the launch.
        admin(CONFIG_DELAY + 60000 + "}");
        for (String op : adminOps) admin(op);
        PackageSettings.INSTANCE.put("gamekit_server_url", "http://127.0.0.1:" + server.getBoundPort());
        app = RuntimeEnvironment.getApplication();
        grantInstallPermissions();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch, null, -1);
        admin(CONFIG_DELAY + "0}");
        for (int i = 0; i < 100 && GameKitBridge.INSTANCE.getRemoteConfig() == null; i++) waitFor(50);
        settle();
    }

    /**
     * Grants what a device grants when it installs the app: the permissions that the app's manifest
     * asks for and that the platform's manifest declares with the normal protection level. Runtime
     * permissions wait for the player ({@link #answerPermissions}).
     */
    private void grantInstallPermissions() throws Exception {
        String android = "http://schemas.android.com/apk/res/android";
        List<String> requested = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        List<String> normal = new ArrayList<>();
        XmlResourceParser platform = Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml");
        for (int event = platform.next(); event != XmlPullParser.END_DOCUMENT; event = platform.next()) {
            if (event != XmlPullParser.START_TAG || !platform.getName().equals("permission")) continue;
            String name = platform.getAttributeValue(android, "name");
            int level = platform.getAttributeIntValue(android, "protectionLevel", PermissionInfo.PROTECTION_NORMAL);
            if ((level & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_NORMAL && requested.contains(name)) normal.add(name);
        }
        platform.close();
        shadowOf(app).grantPermissions(normal.toArray(new String[0]));
    }

    /** POSTs an operator's change (e.g. {"op":"block_device","device_id":"..."}) to the server's /admin; returns its answer. */
    public String admin(String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.getBoundPort() + "/admin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (java.io.OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Everything printed on standard output since the host started (UnitySendMessage lines, the server's codes). */
    public String console() {
        synchronized (console) {
            return console.toString();
        }
    }

    /** The last verification code the server stand-in printed, or "" before it sent one. */
    public String lastCode() {
        synchronized (console) {
            Matcher m = CODE.matcher(console);
            String code = "";
            while (m.find()) code = m.group(1);
            return code;
        }
    }

    /** Runs one command line and returns what it did. */
    public String run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        String what = "";
        switch (words[0]) {
            case "call":
                call(words[1], words.length > 2 ? words[2] : null);
                break;
            case "screen":
                return screen();
            case "tap":
                View target = find(line.trim().substring(4).trim());
                target.performClick();
                what = "tapped " + describe(target);
                break;
            case "type":
                EditText field = editText(find(words[1]));
                field.setText(words.length > 2 ? words[2].replace("{code}", lastCode()) : "");
                what = "typed into " + describe(field);
                break;
            case "back":
                back();
                break;
            case "wait":
                waitFor(words.length > 1 ? Long.parseLong(words[1]) : 500);
                break;
            default:
                if (!words[0].isEmpty() && !words[0].startsWith("#")) throw new IllegalArgumentException("unknown command: " + line);
                return "";
        }
        settle();
        String change = foregroundChange();
        return what.isEmpty() || change.isEmpty() ? what + change : what + "; " + change;
    }

    /** Calls a glue method by name, as Unity's AndroidJavaClass.CallStatic does, on the UI thread. */
    public void call(String target, String argument) throws Exception {
        int dot = target.lastIndexOf('.');
        String className = target.substring(0, dot);
        Class<?> cls;
        try {
            cls = Class.forName("com.pelrilia.mbsaen.android." + className);
        } catch (ClassNotFoundException e) {
            cls = Class.forName("com.pelrilia.mbsaen." + className);
        }
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(target.substring(dot + 1))) continue;
            if (m.getParameterCount() == 1 && argument != null) {
                Object arg = m.getParameterTypes()[0] == boolean.class ? Boolean.parseBoolean(argument)
                        : m.getParameterTypes()[0] == int.class ? Integer.parseInt(argument) : argument;
                m.invoke(null, arg);
                return;
            }
            if (m.getParameterCount() == 0 && argument == null) {
                m.invoke(null);
                return;
            }
        }
        throw new NoSuchMethodException(target);
    }

    /** Lets the main looper, background work and the server run for about ms milliseconds. */
    public void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            settle();
            Thread.sleep(20);
            // The main looper's clock moves with the wait, so delayed posts (the SDK's prompts) run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        settle();
    }

    private String lastForeground = "";

    private String foregroundChange() {
        StringBuilder said = new StringBuilder();
        String now = foregroundName();
        if (!now.equals(lastForeground)) said.append(said.length() > 0 ? "; " : "").append("now showing ").append(now);
        lastForeground = now;
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) said.append(said.length() > 0 ? "; " : "").append("toast: ").append(toast);
        lastToast = toast;
        return said.toString();
    }

    private final java.util.Set<Activity> paused = new java.util.HashSet<>();

    private Screen frontScreen() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) return screens.get(i);
        }
        return null;
    }

    /** The activity at the front, or null. */
    public Activity foregroundActivity() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** The dialog showing in front of the foreground activity, or null. */
    public Dialog foregroundDialog() {
        Activity front = foregroundActivity();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i).getContext()) == front) return shown.get(i);
        }
        return null;
    }

    private static Activity owner(android.content.Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private String foregroundName() {
        Dialog d = foregroundDialog();
        Activity a = foregroundActivity();
        return d != null ? "dialog " + d.getClass().getSimpleName() : a == null ? "nothing" : a.getClass().getSimpleName();
    }

    private View root() {
        Dialog d = foregroundDialog();
        if (d != null && d.getWindow() != null) return d.getWindow().getDecorView();
        Activity a = foregroundActivity();
        if (a == null) throw new IllegalStateException("nothing is showing");
        return a.getWindow().getDecorView();
    }

    /** The foreground activity or dialog and its visible views: id name, class, text, enabled. */
    public String screen() {
        StringBuilder s = new StringBuilder(foregroundName()).append('\n');
        if (foregroundActivity() != null) list(root(), s, "  ");
        return s.toString();
    }

    private void list(View v, StringBuilder s, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        boolean named = v.getId() != View.NO_ID && idName(v) != null;
        if (named || !text.isEmpty() || v instanceof EditText) {
            s.append(indent).append(describe(v)).append('\n');
        }
        for (View child : shownChildren(v)) list(child, s, indent + (named ? "  " : ""));
    }

    /** The children a person sees: of fragments stacked in one container only the top one shows. */
    private static List<View> shownChildren(View v) {
        List<View> children = new ArrayList<>();
        if (!(v instanceof ViewGroup)) return children;
        ViewGroup g = (ViewGroup) v;
        View topFragment = null;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i).getTag(androidx.fragment.R.id.fragment_container_view_tag) != null) topFragment = g.getChildAt(i);
        }
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            boolean covered = topFragment != null && child != topFragment && child.getTag(androidx.fragment.R.id.fragment_container_view_tag) != null;
            if (child.getVisibility() == View.VISIBLE && !covered) children.add(child);
        }
        return children;
    }

    private String describe(View v) {
        String id = v.getId() == View.NO_ID ? null : idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (text.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) text = "hint: " + ((EditText) v).getHint();
        return (id == null ? "-" : id) + " " + v.getClass().getSimpleName()
                + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                + (v.isEnabled() ? "" : " (disabled)");
    }

    private String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The topmost visible view with this id name, or else with this text. */
    public View find(String nameOrText) {
        View byId = null, byText = null;
        List<View> all = new ArrayList<>();
        collect(root(), all);
        for (View v : all) {
            // The last match is drawn on top (fragments added over others stay visible below).
            if (nameOrText.equals(idName(v))) byId = v;
            if (v instanceof TextView && nameOrText.equals(((TextView) v).getText().toString())) byText = v;
        }
        if (byId != null) return byId;
        if (byText != null) return byText;
        throw new IllegalArgumentException("no visible view " + nameOrText + " on " + foregroundName());
    }

    private void collect(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() != View.NO_ID || v instanceof TextView) into.add(v);
        for (View child : shownChildren(v)) collect(child, into);
    }

    /** The view itself when it is a text field, else the first text field inside it. */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (View child : shownChildren(v)) {
            EditText inside = editText(child);
            if (inside != null) return inside;
        }
        return null;
    }

    /** Answers the foreground activity's runtime permission request as the player would: all granted or all refused. */
    public void answerPermissions(boolean grant) {
        Activity a = foregroundActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    public void back() {
        Dialog d = foregroundDialog();
        if (d != null) {
            d.onBackPressed();
        } else if (foregroundActivity() != null) {
            foregroundActivity().onBackPressed();
        }
    }

    /**
     * Runs the main looper, creates the activities the app started, hands finished activities'
     * results to their callers and destroys them.
     */
    public void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Activity front = foregroundActivity();
            ShadowActivity.IntentForResult started;
            while (front != null && (started = shadowOf(front).getNextStartedActivityForResult()) != null) {
                if (started.intent.getComponent() == null) continue;
                if (!started.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    // A system screen (the screen-capture prompt): the player agrees.
                    shadowOf(front).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
                    continue;
                }
                launch(started.intent, front, started.requestCode);
                // What the new activity starts while it is created is its own (the list is shared).
                front = foregroundActivity();
                changed = true;
            }
            Intent plain;
            // Robolectric also keeps the starts handled above in the application's list: drop them
            // there, or they would come back once nothing is in front (after the game's back).
            while (front != null && shadowOf(app).getNextStartedActivity() != null) { }
            while (front == null && (plain = shadowOf(app).getNextStartedActivity()) != null) {
                if (plain.getComponent() == null) continue;
                launch(plain, null, -1);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(screens)) {
                Activity a = screen.controller.get();
                if (!a.isFinishing() || a.isDestroyed()) continue;
                screen.controller.pause().stop().destroy();
                screens.remove(screen);
                if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isDestroyed()) {
                    shadowOf(screen.caller).receiveResult(screen.controller.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                changed = true;
            }
            Screen top = frontScreen();
            if (top != null && paused.remove(top.controller.get())) top.controller.resume();
            if (!changed) return;
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Activity caller, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity below = foregroundActivity();
            Screen top = frontScreen();
            // As on a device, the activity below pauses and resumes when the one on top finishes
            // (the SDK follows the current activity through onActivityResumed).
            if (top != null && paused.add(top.controller.get())) top.controller.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (below != null && below != controller.get()) shadowOf(Looper.getMainLooper()).idle();
            screens.add(new Screen(controller, caller, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent().getClassName(), e);
        }
    }
}
