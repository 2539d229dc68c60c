// Stand-in for the package manager's reading of APK signatures, which Robolectric lacks (its native JAR reader is missing).
package ru.jalrabex.messages.stubs

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.cert.Certificate
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Registered in robolectric.properties. Android's own parser still reads the archive's manifest;
 * only its v1 (JAR) signature is read here, by the JDK, with Android's rule that every entry
 * outside META-INF/ is signed by the same signers. An archive that fails the check gives null, as
 * on Android.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val wanted = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and wanted.inv()) ?: return null
        if (flags and wanted == 0) return info
        val signers = runCatching {
            JarFile(File(archiveFilePath), true).use { jar ->
                jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
                    // Reading an entry to its end checks its digest; a mismatch throws SecurityException.
                    jar.getInputStream(entry).use { it.readAllBytes() }
                    entry.codeSigners?.map { it.signerCertPath.certificates }?.toSet()
                }.toSet().singleOrNull()
            }
        }.getOrNull() ?: return null
        info.signingInfo = signingInfo(signers)
        return info
    }
}

/** The installed app carries the signer of the key it was built with (target/update-server/app.p12). */
fun signInstalledApp(app: Application) {
    val keys = UpdateServer.keyStore("app.p12")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
        signingInfo(setOf(keys.getCertificateChain("app").toList()))
}

private fun signingInfo(signers: Set<List<Certificate>>) = SigningInfo().also { info ->
    shadowOf(info).setSignatures(signers.map { Signature(it.toTypedArray()) }.toTypedArray())
}
