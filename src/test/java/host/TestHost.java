package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.LogServer;

/**
 * Shared host for the Robolectric tests: plays Unity's part (the host activity), runs the backend
 * stand-in once per JVM, waits for async work, and puts the SDK's static state back between tests
 * (Robolectric keeps static fields of app classes across the tests of one JVM).
 */
public final class TestHost {
    /** Classes whose static state is put back by reset(); a part may pass more to reset(). */
    private static final List<String> STATEFUL = Arrays.asList(
            "com.obterex.sdk.ObterexSdk", "com.obterex.sdk.utils.ContextUtils",
            "com.obterex.sdk.utils.ConfigUtils", "com.obterex.sdk.utils.RuntimeConstantsUtils",
            "com.obterex.sdk.utils.SystemUtil", "com.obterex.sdk.utils.NetworkUtils",
            "com.obterex.sdk.bi.ObterexBi", "com.obterex.sdk.bi.BiEventQueue",
            "com.obterex.sdk.rum.ObterexRum", "com.obterex.sdk.rum.RumEventQueue",
            "com.obterex.sdk.rum.RumSampler", "com.obterex.sdk.rum.NetworkChangeReceiver",
            "com.unity3d.player.UnityPlayer", "backend.LogServer");
    /** The game id and key that stubs/backend/config.json knows. */
    public static final String GAME_ID = "1001";
    public static final String GAME_KEY = "demo-game-key";
    private static final long TIMEOUT_MS = 10000;
    /**
     * One entry per Field, kept for the life of the JVM: the value of a static field, or of a
     * singleton's instance field, as first seen. Instance fields use the entry of their Field
     * whatever the owner.
     */
    private static final Map<Field, Object> snapshot = new HashMap<Field, Object>();
    /**
     * Only the first reset copies the contents of final maps and collections. One first seen in a
     * later reset is stored as the object itself, so the clear() in resetField empties it: a final
     * list first seen holding [a] in the second reset ends empty.
     */
    private static boolean firstReset = true;
    private static BackendServer backend;

    private TestHost() {
    }

    /**
     * Resets the static state, makes sure the backend runs, and opens the host activity. Call it
     * first in a test: settings made before it are reset.
     */
    public static UnityPlayerProxyActivity setUp(Class<?>... moreStateful) {
        reset(moreStateful);
        backend();
        return startHost(new Intent(Intent.ACTION_MAIN));
    }

    /** The backend stand-in, started on first use and trusted by this process. */
    public static synchronized BackendServer backend() {
        // Started once per JVM and never stopped; synchronized so two callers can't start two
        // servers.
        if (backend == null) {
            try {
                backend = new BackendServer();
            } catch (Exception e) {
                // backend stays null, so the next call tries again.
                throw new IllegalStateException("backend stand-in failed to start", e);
            }
            backend.start();
            backend.trustFromHost();
        }
        return backend;
    }

    /**
     * Builds and sets up the host activity with the intent, and sets UnityPlayer.currentActivity.
     * The device gets an Android ID, which Robolectric's device lacks.
     */
    public static UnityPlayerProxyActivity startHost(Intent intent) {
        UnityPlayerProxyActivity activity =
                Robolectric.buildActivity(UnityPlayerProxyActivity.class, intent).setup().get();
        // Set after setup(), which has already run onCreate, onStart and onResume, so the
        // activity's own code in those methods sees no Android ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Installs the SDK as the game does, against the backend's config server, and waits for success. */
    public static void installSdk(Activity activity) {
        ObterexSdkWrapper.setGameObject("Game");
        ObterexSdkWrapper.setSDKConfigServerEndpoint(backend().domain());
        ObterexSdkWrapper.install(activity, GAME_ID, GAME_KEY, "production");
        // Waits only for success: an install error leaves this waiting until the 10-second
        // timeout.
        waitForMessage("OnObterexSdkInstallSuccess");
    }

    /** Waits for the first line the log server accepted under the tag that contains the fragment. */
    public static String waitForLog(final String tag, final String fragment) {
        final String[] found = new String[1];
        waitFor("log line " + tag + " " + fragment, () -> (found[0] = log(tag, fragment)) != null);
        return found[0];
    }

    /** The first line the log server accepted under the tag that contains the fragment, or null. */
    public static String log(String tag, String fragment) {
        for (String line : LogServer.received()) {
            // Lines have the form "tag rest", and the space keeps tag bi from matching a bix line.
            // Tag bi on the line bi {"n":1} gives {"n":1}.
            if (line.startsWith(tag + " ") && line.contains(fragment)) {
                return line.substring(tag.length() + 1);
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each looper run and before the deadline test, so it
            // gets one last check after time is up.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Runs the main looper for the given time, so that work that may happen has happened. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the first message sent to the game with this method, and returns its argument. */
    public static String waitForMessage(final String method) {
        final String[] found = new String[1];
        waitFor("UnitySendMessage " + method, () -> (found[0] = message(method)) != null);
        return found[0];
    }

    /** The argument of the first message sent to the game with this method, or null. */
    public static String message(String method) {
        synchronized (UnityPlayer.messages) {
            for (String line : UnityPlayer.messages) {
                int start = line.indexOf("." + method + "(");
                if (start >= 0) {
                    // Lines look like Game.OnX(ok). Start 4, plus 3 for OnX, plus 2 for the dot
                    // and the parenthesis lands on the argument; dropping the last character
                    // removes the closing parenthesis, giving ok.
                    return line.substring(start + method.length() + 2, line.length() - 1);
                }
            }
        }
        return null;
    }

    /**
     * Puts back the static fields of the SDK's classes (and of the given ones) as they were when
     * first seen: plain fields get their first value back, final maps and lists are emptied (those
     * seen by the first reset, with the classes as loaded, get their first entries back), and a
     * class's own singleton gets its fields back. The SDK's Volley queue is stopped.
     */
    public static synchronized void reset(Class<?>... moreStateful) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        try {
            for (String name : STATEFUL) {
                // Class.forName also runs each class's static initializer; a single missing class
                // fails the whole reset.
                classes.add(Class.forName(name));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        classes.addAll(Arrays.asList(moreStateful));
        try {
            for (Class<?> c : classes) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        resetField(field, null, field.get(null));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        firstReset = false;
    }

    private static void resetField(Field field, Object owner, Object value) throws IllegalAccessException {
        boolean isFinal = Modifier.isFinal(field.getModifiers());
        // The snapshot is taken before anything changes, so a field's first reset leaves its plain
        // value as it is.
        if (!snapshot.containsKey(field)) {
            Object first = value;
            if (isFinal && firstReset && value instanceof Map) {
                first = new HashMap<Object, Object>((Map<?, ?>) value);
            } else if (isFinal && firstReset && value instanceof Collection) {
                first = new ArrayList<Object>((Collection<?>) value);
            }
            snapshot.put(field, first);
        }
        // Any Volley queue held here is stopped on every reset, whether the field is final or not.
        if (value instanceof RequestQueue) {
            ((RequestQueue) value).stop();
        }
        if (isFinal && value instanceof Map) {
            ((Map<?, ?>) value).clear();
            ((Map<Object, Object>) value).putAll((Map<?, ?>) snapshot.get(field));
        } else if (isFinal && value instanceof Collection) {
            ((Collection<?>) value).clear();
            ((Collection<Object>) value).addAll((Collection<?>) snapshot.get(field));
        } else if (isFinal && owner == null && value != null && value.getClass() == field.getDeclaringClass()) {
            for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field instanceField : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(instanceField.getModifiers())) {
                        instanceField.setAccessible(true);
                        resetField(instanceField, value, instanceField.get(value));
                    }
                }
            }
        } else if (!isFinal) {
            // Non-final fields get their first value back, null included; final fields of other
            // types keep their value.
            field.set(owner, snapshot.get(field));
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
