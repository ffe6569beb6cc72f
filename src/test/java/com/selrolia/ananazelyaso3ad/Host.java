/*
 * Runs Android's side for the tests under Robolectric. Intents started by the app are looked up in
 * the manifest and handed to one lazily created instance per service class. Callers are bound
 * through ServiceBinder, and the app's local broadcasts for the chosen actions are recorded. until
 * is the single pump: it runs the main looper and the started services over and over until a
 * condition holds, and start, bind, await and received all go through it.
 */
package com.selrolia.ananazelyaso3ad;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system for the tests: runs each service that the app starts, as its manifest declares
 * it, one instance a service, binds callers, and records the app's local broadcasts.
 */
final class Host {
    /**
     * Prefix of every action and extra name the app uses.
     */
    static final String P = "com.selrolia.ananazelyaso3ad.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded broadcasts; await takes them out as it consumes them.
     */
    final List<Intent> got = new ArrayList<>();
    /**
     * Every intent Host has run, in order.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * One controller per class, so repeated starts reach the same instance, as with a single
     * running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with each start and is passed as the start id.
     */
    private int startId;

    Host(String... actions) {
        // Android points java.io.tmpdir at the app's cache folder
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Each test is a new process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Clearing the singleton drops receivers that earlier tests registered, so they don't see
        // this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // With the default category added, broadcasts that carry that category still match;
        // intents with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    void destroy(Class<? extends Service> type) {
        // The next call to service() for this class builds a new instance.
        services.remove(type).destroy();
    }

    void start(Intent intent) {
        app.startService(intent);
        // startService only queues the intent; one pass of until runs it.
        until(() -> true);
    }

    /** Start the services that were asked for, resolved from the manifest */
    private void runStarted() {
        // The queue is drained to the end, so services started by another service's onStartCommand
        // are run by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Resolving through the package manager fails the test for any service the manifest
            // does not declare.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            assertNotNull("not in the manifest: " + intent, info);
            started.add(intent);
            try {
                service(Class.forName(info.serviceInfo.name).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Bind as a caller does and take the service from its ServiceBinder */
    <T extends Service> T bind(Class<T> type) {
        Intent intent = new Intent(app, type);
        // Robolectric hands this binder to bindService for that component; it comes from onBind of
        // the instance that service() keeps.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(type).onBind(intent));
        final Object[] bound = new Object[1];
        until(() -> true);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<?>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding creates the service but does not start it
        shadowOf(app).getNextStartedService();
        // The connection callback is posted to the main looper, so it is only seen after until
        // idles it.
        until(() -> bound[0] != null);
        return type.cast(bound[0]);
    }

    /** Run the main looper and started services until done holds, for ten seconds at most */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            // The looper is idled both before and after the started services run, so the
            // broadcasts they post are delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            // The do-while checks at least once, even when the deadline has already passed.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives background threads, such as downloads and the saver, time
                // to make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The next recorded broadcast of the action, waited for */
    Intent await(String action) {
        final Intent[] found = new Intent[1];
        // Only the first matching intent is taken, so later broadcasts of the same action wait for
        // the next await. Returning right after the removal keeps the loop from going on over the
        // changed list.
        until(() -> {
            for (Intent intent : got) {
                if (intent.getAction().equals(P + action)) {
                    got.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    boolean received(String action) {
        // One pass delivers pending work, then the list is searched without removing anything.
        until(() -> true);
        for (Intent intent : got) {
            if (intent.getAction().equals(P + action)) {
                return true;
            }
        }
        return false;
    }
}
