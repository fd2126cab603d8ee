package com.ralreria.Michael;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

import remote.RemoteServer;

/**
 * Does what Android does for the screens under Robolectric: creates the services they bind, hands
 * their binders over, and starts a screen from its launcher intent.
 */
final class Host {
    private static RemoteServer remote;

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

    static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        T service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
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
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        layout(controller.get());
        return controller;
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
