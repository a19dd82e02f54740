// Stand-in for Firebase (firebase-analytics-ktx is not served here, and the real SDK needs a
// Google project's configuration): the entry point the analytics extension hangs on.
package com.google.firebase.ktx

object Firebase
