// Stand-in for Firebase Analytics (not served here): a plain stand-in that records and sends
// nothing.
package com.google.firebase.analytics

class FirebaseAnalytics
