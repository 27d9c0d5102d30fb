/*
 * Stands in for the parts of the Android host that Robolectric does not drive by itself. It reads
 * the services the app asked to start from the shadow application and starts each through a
 * ServiceController. One controller is kept per class, so repeated starts reach the same instance.
 * For an IntentService it runs the worker looper at once, so the work has ended when start
 * returns. Tests read sent broadcasts back, and await polls while idling the main looper so that
 * posted results run.
 */
package com.dratano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the part of the Android host that Robolectric leaves undone: points java.io.tmpdir at the
 * app's cache folder, runs the services that the app starts, one instance a class, and lets
 * broadcasts and AsyncTask results through.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name; it lives as long as this Host, so each test gets
     * fresh services through its own Host.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises by one for every start, so each command gets its own start id.
     */
    private int startId;

    Host() {
        // Code that reads java.io.tmpdir sees the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    /** Runs every service started so far, and those they start, until none is left. */
    void runServices() {
        // Idles first, so starts posted to the main looper are queued before the loop reads them.
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            start(intent);
            // A started service may post more work or start others, so the looper is idled after
            // each one before the next is read.
            idle();
        }
    }

    /** Starts the service as Android does, with a parcelled copy of the intent. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent sent) {
        // Writing and reading through a Parcel gives the service a separate Intent whose extras
        // went through the same marshalling as on a device, so later changes on either side don't
        // reach the other.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets Parcelable extras of app classes be read back from the copy.
        intent.setExtrasClassLoader(app.getClassLoader());
        ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent().getClassName(), controller);
        }
        Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
        if (service instanceof IntentService) {
            // Runs the IntentService's queued work on its worker looper now, so its broadcasts
            // exist by the time start returns.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        return (T) service;
    }

    /** The broadcasts sent so far with that action, oldest first. */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Lets the main thread run until the condition holds; fails after ten seconds. */
    void await(BooleanSupplier condition) {
        // Ten-second deadline; the condition is checked before each idle, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A local HTTP server standing in for the audio server; stop it after the test. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port and a backlog of 0 takes the default; serve
        // reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    /** Serves the body under the path with that status and content type; returns its URL. */
    static String serve(HttpServer server, String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0, as for an empty body, makes HttpServer send chunked output.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
