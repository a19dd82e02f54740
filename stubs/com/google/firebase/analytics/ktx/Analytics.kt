// Stand-in for Firebase Analytics' Kotlin extension (not served here): hands out the plain
// FirebaseAnalytics stand-in, which sends nothing.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics()
