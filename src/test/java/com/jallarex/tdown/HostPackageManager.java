package com.jallarex.tdown;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part of the package manager: Robolectric reads an archive's manifest but not its
 * signers, which a device's package manager does. This reads the APK's JAR signers with the JVM,
 * which also checks that every entry matches its signature.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signers(path);
        }
        return info;
    }

    /** The certificates that sign every entry of the archive, or null when it is not signed. */
    static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Set<Signature> signers = new LinkedHashSet<>();
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                jar.getInputStream(entry).readAllBytes();
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return null;
                for (Certificate certificate : certificates) {
                    signers.add(new Signature(certificate.getEncoded()));
                }
            }
            return signers.isEmpty() ? null : signers.toArray(new Signature[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
