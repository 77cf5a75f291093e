/*
 * The phone's system part under Robolectric, which starts nothing by itself: it hands the
 * services the app starts to OlcrtcVpnService, destroys the service once it stopped itself, and
 * delivers the answers to the VPN consent and permission requests that the activity makes. Who
 * answers is given: a dialog in PhoneHost, code in tests.
 */
package com.pc.olcrtcandroid.host

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.pc.olcrtcandroid.vpn.OlcrtcVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowVpnService

class PhoneSystem(
    private val activity: Activity,
    private val allowVpn: () -> Boolean,
    private val allowPermission: (String) -> Boolean,
) {
    private var service: ServiceController<OlcrtcVpnService>? = null
    private var answeredPermission: ShadowActivity.PermissionsRequest? = null
    private var startId = 0

    val vpnService: OlcrtcVpnService? get() = service?.get()

    /** Runs the main looper and delivers whatever is pending. */
    fun deliver() {
        shadowOf(Looper.getMainLooper()).idle()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            // Starts of any other service are dropped here, where Android would start them.
            if (intent.component?.className != OlcrtcVpnService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(OlcrtcVpnService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // The service is destroyed only when deliver() next runs after stopSelf, where Android
        // destroys it once it stops itself.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }

        val shadowActivity = shadowOf(activity)
        // A permission request also starts the installer's activity; it is answered below.
        shadowActivity.nextStartedActivityForResult?.takeIf { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.let { request ->
            val allowed = allowVpn()
            // The phone remembers the consent, so prepare() gives no intent from then on.
            if (allowed) ShadowVpnService.setPrepareResult(null)
            // Any activity started for a result other than the permission request is taken as VPN
            // consent and answered with allowVpn, whatever its intent.
            shadowActivity.receiveResult(request.intent, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        shadowActivity.lastRequestedPermission?.takeIf { it !== answeredPermission }?.let { request ->
            answeredPermission = request
            val results = request.requestedPermissions.map { permission ->
                if (allowPermission(permission)) {
                    shadowOf(activity.application).grantPermissions(permission)
                    PackageManager.PERMISSION_GRANTED
                } else {
                    PackageManager.PERMISSION_DENIED
                }
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Destroys the service, as the system does when the app goes away; false when there was none. */
    fun shutdown(): Boolean {
        val controller = service ?: return false
        controller.destroy()
        service = null
        return true
    }
}
