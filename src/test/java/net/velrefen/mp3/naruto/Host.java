/*
 * Acts as the Android system for the tests. The constructor makes one instance each of
 * AudioService and AudioCacheService and registers it for the binding actions the app uses, so
 * every bind reaches those same objects. run delivers a start intent to the bound instance when
 * one exists. Otherwise run uses a fresh instance, drains it on its worker looper if it is an
 * IntentService, and then destroys it. runServices repeats this for every queued start.
 */
package net.velrefen.mp3.naruto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric as the Android host: it binds the app's long-lived services and runs each service
 * start the app asks for, the way the system would. Every source plays for three seconds.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> bound = new HashMap<>();
    private int startId;

    Host() {
        // Each media source reports a duration of 3000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(AudioService.class, "net.velrefen.mp3.naruto.audio.action.START");
        bind(AudioService.class, "net.velrefen.mp3.naruto.audio.action.PLAY");
        bind(AudioCacheService.class, "net.velrefen.mp3.naruto.AudioCache.action.START");
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(bound.get(type));
    }

    private void bind(Class<? extends Service> type, String action) {
        // computeIfAbsent keeps one instance per class, so both AudioService actions bind to the
        // same service.
        Service service = bound.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Runs the started services, and what they start in turn, until nothing is left to run. */
    void runServices() throws Exception {
        // At most 50 rounds, so services that keep starting each other cannot loop forever;
        // anything still queued after that stays unrun.
        for (int i = 0; i < 50; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = bound.get(type);
        if (service != null) {
            // Bound services get increasing start ids and stay alive; the work they posted to the
            // main looper is then drained.
            service.onStartCommand(intent, 0, ++startId);
            idle();
            return;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        controller.get().onStartCommand(intent, 0, ++startId);
        if (controller.get() instanceof IntentService) {
            // IntentService handles intents on a private looper; idling it through the reflected
            // mServiceLooper field runs onHandleIntent before destroy.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(controller.get())).idle();
        }
        controller.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
