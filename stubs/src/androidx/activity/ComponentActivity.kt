/*
 * Stand-in for androidx.activity.ComponentActivity, which only Google's repository serves: an
 * android.app.Activity whose registered activity results and permission answers reach their
 * callbacks through onActivityResult and onRequestPermissionsResult, and which holds the content
 * given to setContent for the host to show.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    private val registered = mutableListOf<Registration<*, *>>()

    /** What setContent was given, for the host to compose. */
    var content: (@Composable () -> Unit)? = null
        internal set

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> {
        // The request code is the registration's index, with no lifecycle check, where androidx
        // generates codes and throws when registering after the activity has started.
        val requestCode = registered.size
        registered += Registration(contract, callback)
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                val intent = contract.createIntent(this@ComponentActivity, input)
                if (intent.action == ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS) {
                    val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS)!!
                    requestPermissions(permissions, requestCode)
                } else {
                    startActivityForResult(intent, requestCode)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        registered.getOrNull(requestCode)?.deliver(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val data = Intent().putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults)
        // The result carries only the grant results, without the permissions extra androidx also
        // adds.
        registered.getOrNull(requestCode)?.deliver(RESULT_OK, data)
    }

    private class Registration<I, O>(
        val contract: ActivityResultContract<I, O>,
        val callback: (O) -> Unit,
    ) {
        fun deliver(resultCode: Int, data: Intent?) = callback(contract.parseResult(resultCode, data))
    }
}
