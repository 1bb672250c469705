// Stand-in for React Native's ReactContext: the running React instance's context over the application.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base)
