package com.jallarex.tdown;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the app the way Android and the device do (the host's part only: the manifest's
 * providers, an ANDROID_ID, the installed app's signer), with the stand-in server running.
 */
final class AppHost {
    /** This device's ANDROID_ID; a test's own, so that requests still in flight from another test don't count. */
    static String deviceId = "5f2b9c31d04e7a68";
    static final Path SHIPPED_DATA = Paths.get("stubs/server/data");
    static final long INSTALLED_AT = System.currentTimeMillis();
    static final Path UPDATE_APK = SHIPPED_DATA.resolve("app-server.example/App/update.apk");

    private AppHost() {
    }

    /** Starts the stand-in server on {@code data} once for this JVM and returns its data folder. */
    static synchronized Path server(Path data) throws Exception {
        String running = System.getProperty("stubserver.data");
        if (running != null) return Paths.get(running);
        if (!Files.exists(data)) copy(SHIPPED_DATA, data);
        StubServer.start(data, Paths.get("target/stub-server.p12"), 443);
        System.setProperty("stubserver.data", data.toString());
        return data;
    }

    /** Lays the shipped server data anew under {@code data}, for a device of its own. */
    static void resetData(Path data) throws IOException {
        deviceId = String.format("%016x", new Random().nextLong());
        try (Stream<Path> files = Files.walk(data)) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(data)).forEach(p -> p.toFile().delete());
        }
        copy(SHIPPED_DATA, data);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Sets the keys of {@code changes} (a JSON object) in the server's config.json. */
    static void config(Path data, String changes) throws IOException {
        Path file = data.resolve("app-server.example/App/Admin/data/config.json");
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonParser.parseString(changes).getAsJsonObject().entrySet().forEach(e -> config.add(e.getKey(), e.getValue()));
        Files.writeString(file, config.toString());
    }

    /** Whether the app shows the toast {@code text} within the wait. */
    static boolean toastShown(String text) {
        return waitFor(() -> ShadowToast.showedToast(text));
    }

    /** Launches MainActivity with {@code intent} (null for the launcher's). */
    static ActivityController<MainActivity> launch(Intent intent) {
        try {
            // A new process on a device: the FileProvider's static path cache of an earlier start
            // in this JVM would still point at that start's folders.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.jallarex.tdown.com.squareup.picasso");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo("com.jallarex.tdown");
        installed.signatures = HostPackageManager.signers(UPDATE_APK.toString());
        installed.firstInstallTime = INSTALLED_AT;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper in short steps for {@code millis} of real time, while answers arrive. */
    static void settle(long millis) {
        long settled = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > settled);
    }

    /** Runs the main looper in short steps until {@code done} or ten seconds pass. */
    static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
