@file:Suppress("UNCHECKED_CAST", "DEPRECATION")

package com.dorritra.framework.utils

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

/**
 * A property read from the activity's intent extras under [key] (null when absent).
 */
fun <T> Activity.extraDelegate(key: String): ReadOnlyProperty<Activity, T?> =
    ReadOnlyProperty { thisRef, _ -> thisRef.intent?.extras?.get(key) as T? }

/**
 * A property read from the fragment's arguments under [key] (null when absent).
 */
fun <T> Fragment.extraDelegate(key: String): ReadOnlyProperty<Fragment, T?> =
    ReadOnlyProperty { thisRef, _ -> thisRef.arguments?.get(key) as T? }
