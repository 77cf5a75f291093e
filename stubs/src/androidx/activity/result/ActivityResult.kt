/* Stand-in for androidx.activity.result.ActivityResult (Google's repository only). */
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)
