// Stand-in for the Expo modules host (expo-modules-core).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface Promise {
  fun resolve(value: Any? = null)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class AppContext(val reactContext: Context?, var currentActivity: Activity?)
