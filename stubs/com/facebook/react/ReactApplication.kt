// Stand-in for React Native's ReactApplication: the Application that holds the ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}
