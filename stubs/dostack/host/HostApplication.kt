// Stand-in for the app's own Application, the React Native host (ReactApplication) holding one ReactHost.
package dostack.host

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

class HostApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy { ReactHost(this) }
}
