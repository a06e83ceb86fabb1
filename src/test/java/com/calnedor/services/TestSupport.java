package com.calnedor.services;

import android.os.Looper;

import com.calnedor.services.AppActivity;
import com.calnedor.services.apps.Applications;
import com.calnedor.stub.server.AccountApi;
import com.calnedor.stub.server.Backend;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (not a test): base class of the Robolectric tests that run requests. Before each
 * test it starts the backend stand-in in-process on 8087 (the port of the app's base_url; once
 * per JVM), empties it, and queues the app's AsyncTasks; after each test it zeroes the statics
 * of Applications and of the billing stand-ins (so they answer unpaid again); {@link #zero} does
 * the same for other classes a test relies on.
 * {@link #runTasks()} runs the queued AsyncTasks (each on its own thread) and idles the main
 * looper until no task and no message is left, so onPostExecute and any task it starts have run.
 * {@link #login} registers a user at the backend and keeps the session as the app's login
 * handler (AppActivity's) does.
 */
public abstract class TestSupport {
    public static final int PORT = 8087;
    private static final ConcurrentLinkedQueue<Runnable> TASKS = new ConcurrentLinkedQueue<>();

    @Before
    public void startBackend() throws Exception {
        Backend.start(PORT);
        Backend.reset();
        TASKS.clear();
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
    }

    @After
    public void zeroStatics() {
        zero(Applications.class, PayTask.class, WXAPIFactory.class);
    }

    /** Runs the queued AsyncTasks and idles the main looper until both are done. */
    public static void runTasks() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = TASKS.poll();
            if (task == null) return;
            runInBackground(task);
        }
        throw new IllegalStateException("AsyncTasks keep coming");
    }

    /** Runs the background work of the queued AsyncTasks; their results wait on the main looper. */
    public static void runBackgroundWork() {
        for (Runnable task = TASKS.poll(); task != null; task = TASKS.poll()) runInBackground(task);
    }

    private static void runInBackground(Runnable task) {
        Thread t = new Thread(task, "test-async-task");
        t.start();
        try {
            t.join(60000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers a user (phone and password, China's dial code) at the backend and keeps the
     * session as AppActivity's login handler does (uid, usermodel, chat id, MQ parts), with the
     * chat password in "ch_pass". Gives the uid.
     */
    public static String login(String phone, String pass) throws Exception {
        String uid = AccountApi.createUser("86", phone, pass);
        Map<String, Object> info = AccountApi.info(Backend.table("users").find(uid));
        Applications.preferenceStore.put("ch_pass", pass);
        AppActivity.saveUserInfo(Applications.instance, info);
        return uid;
    }

    /** Sets the non-final static fields of the classes to null / 0 / false. */
    public static void zero(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                try {
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                            : t == char.class ? (Object) (char) 0 : t == long.class ? (Object) 0L
                            : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d
                            : t == byte.class ? (Object) (byte) 0 : t == short.class ? (Object) (short) 0 : (Object) 0);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
