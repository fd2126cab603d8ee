package com.ralreria.Michael;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import remote.RemoteServer;

/**
 * Does what Android does for the screens under Robolectric: creates the services they bind, hands
 * their binders over, and starts a screen from its launcher intent.
 */
final class Host {
    private static RemoteServer remote;
    private static final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private static int startId;
    private static Application boundApp;
    private static final Map<Class<?>, Service> bound = new HashMap<>();

    private Host() {
    }

    /** Starts the stand-in for the remote side (stubs/) once, on the port the screens' arrays name. */
    static synchronized void remote() {
        if (remote == null) {
            try {
                remote = RemoteServer.start(RemoteServer.DEFAULT_PORT, new File("stubs/media"));
            } catch (IOException e) {
                throw new IllegalStateException("Port " + RemoteServer.DEFAULT_PORT + " is taken", e);
            }
        }
    }

    /**
     * The instance of a service that binding hands out in this test, created on first use.
     */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        if (boundApp != app) {
            boundApp = app;
            bound.clear();
        }
        Service service = bound.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            bound.put(serviceClass, service);
            ComponentName component = new ComponentName(app, serviceClass);
            IBinder binder = service.onBind(new Intent(app, serviceClass));
            if (serviceClass == AudioCacheService.class) {
                // The screens bind the cache with its START action.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent("com.ralreria.Michael.AudioCache.action.START", null, app, serviceClass), component, binder);
            } else {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
        return serviceClass.cast(service);
    }

    static Intent launcherIntent(Class<? extends Activity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
    }

    static <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        return launch(screen, launcherIntent(screen));
    }

    static <A extends Activity> ActivityController<A> launch(Class<A> screen, Intent intent) {
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        layout(controller.get());
        return controller;
    }

    /**
     * Delivers the intents the app passed to startService to running service instances, as Android
     * would, until none are left; an IntentService's work is waited for. A service that stopped
     * itself is destroyed.
     */
    static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = started.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(name, controller);
            }
            Service service = controller.get();
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            idle();
            if (shadowOf(service).isStoppedBySelf()) {
                started.remove(name);
                controller.destroy();
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out so its rows exist as views. */
    static RecyclerView layout(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }
}
