/* Stand-in for androidx.activity.result.ActivityResultLauncher (Google's repository only). */
package androidx.activity.result

/**
 * Has no unregister() or launch overload taking options, unlike the library class.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
