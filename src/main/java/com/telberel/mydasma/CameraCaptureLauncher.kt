/*
 * Runs a photo capture as a small state machine held in saveable state: a request records the
 * pending content URI, asks for the camera permission when needed, then starts the system
 * TakePicture activity. Every path ends in complete(), which clears the state, toasts a failure
 * and reports success once to the latest onResult. The alive flag and pending URI turn late or
 * repeated callbacks into no-ops.
 */
package com.telberel.mydasma

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Thin handle exposing the busy check and the capture entry point built by
 * rememberCameraCaptureLauncher.
 */
internal class CameraCaptureLauncher(
    private val busy: () -> Boolean,
    private val capture: (Uri) -> Unit,
) {
    fun isBusy(): Boolean = busy()

    fun launch(uri: Uri) {
        capture(uri)
    }
}

@Composable
internal fun rememberCameraCaptureLauncher(onResult: (Boolean) -> Unit): CameraCaptureLauncher {
    val context = LocalContext.current
    val latestOnResult = rememberUpdatedState(onResult)
    var pendingUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Held as the enum's name so it can be saved, and read back with valueOf.
    var step by rememberSaveable { mutableStateOf(CameraCaptureStep.IDLE.name) }
    // Cleared on dispose so late callbacks are ignored.
    val alive = remember { AtomicBoolean(true) }

    // Keyed on the stable flag, so it runs on entering composition and sets the flag back to true
    // there.
    DisposableEffect(alive) {
        alive.set(true)
        onDispose { alive.set(false) }
    }

    fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun complete(success: Boolean, failure: CameraCaptureFailure? = null) {
        // Only the first completion of a pending capture has any effect, and none after disposal.
        if (!alive.get() || pendingUri == null) return
        pendingUri = null
        step = CameraCaptureStep.IDLE.name
        failure?.let {
            val language = context.resources.configuration.locales[0]?.language.orEmpty()
            Toast.makeText(context, CameraCapturePolicy.message(language, it), Toast.LENGTH_LONG).show()
        }
        // Read through rememberUpdatedState so the newest callback passed in is the one called.
        latestOnResult.value(success)
    }

    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (pendingUri != null && CameraCapturePolicy.acceptsResult(CameraCaptureStep.valueOf(step), alive.get())) {
            complete(success, if (success) null else CameraCaptureFailure.CANCELLED)
        }
    }

    fun launchExternal(uri: Uri) {
        // Ignores calls for anything but the currently pending URI.
        if (!alive.get() || pendingUri != uri.toString()) return
        // Checked again just before launching the camera.
        if (!hasCameraPermission()) return complete(false, CameraCaptureFailure.DENIED)
        step = CameraCaptureStep.TAKE_PICTURE.name
        // A SecurityException is reported as DENIED only if the permission is now missing,
        // otherwise as UNAVAILABLE.
        try { takePictureLauncher.launch(uri) } catch (_: SecurityException) {
            complete(false, if (hasCameraPermission()) CameraCaptureFailure.UNAVAILABLE else CameraCaptureFailure.DENIED)
        } catch (_: ActivityNotFoundException) { complete(false, CameraCaptureFailure.UNAVAILABLE) }
        catch (_: IllegalStateException) { complete(false, CameraCaptureFailure.UNAVAILABLE) }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val uriText = pendingUri
        // Results arriving outside the REQUEST_PERMISSION step, after disposal or with nothing
        // pending are dropped.
        if (!alive.get() || uriText == null || CameraCaptureStep.valueOf(step) != CameraCaptureStep.REQUEST_PERMISSION) return@rememberLauncherForActivityResult
        val next = CameraCapturePolicy.afterPermission(
            CameraCaptureStep.valueOf(step), granted, hasCameraPermission(), alive.get()
        )
        if (next == CameraCaptureStep.TAKE_PICTURE) launchExternal(Uri.parse(uriText))
        else complete(false, CameraCaptureFailure.DENIED)
    }

    // Rebuilt only when the context or a launcher changes; the lambdas read the saveable state
    // through its delegates, so they always see current values.
    return remember(context, takePictureLauncher, permissionLauncher) {
        CameraCaptureLauncher(
            busy = { pendingUri != null || step != CameraCaptureStep.IDLE.name },
            capture = { uri ->
                if (!alive.get() || pendingUri != null || step != CameraCaptureStep.IDLE.name) return@CameraCaptureLauncher
                pendingUri = uri.toString()
                // Only URIs from this app's own FileProvider are handed to the camera.
                val fileProvider = "${context.packageName}.fileprovider"
                if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != fileProvider) {
                    // pendingUri was set just above, so complete() does not return early and the
                    // caller hears UNAVAILABLE for a URI outside the app's FileProvider.
                    return@CameraCaptureLauncher complete(false, CameraCaptureFailure.UNAVAILABLE)
                }
                step = CameraCapturePolicy.begin(CameraCaptureStep.valueOf(step), hasCameraPermission()).name
                if (CameraCaptureStep.valueOf(step) == CameraCaptureStep.TAKE_PICTURE) launchExternal(uri)
                else try { permissionLauncher.launch(Manifest.permission.CAMERA) }
                catch (_: SecurityException) { complete(false, CameraCaptureFailure.DENIED) }
                catch (_: IllegalStateException) { complete(false, CameraCaptureFailure.UNAVAILABLE) }
            }
        )
    }
}
