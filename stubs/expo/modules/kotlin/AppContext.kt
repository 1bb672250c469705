// Stand-in for Expo modules core's AppContext: what the Expo host hands each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  var reactContext: Context? = null,
  var currentActivity: Activity? = null,
)
