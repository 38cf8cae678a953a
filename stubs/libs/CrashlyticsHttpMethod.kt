// Stand-in for Firebase Crashlytics' HttpMethod enum
// (com.google.firebase.crashlytics.internal.network.HttpMethod), the constants the app switches on.
package com.google.firebase.crashlytics.internal.network

enum class HttpMethod { GET, POST, PUT, DELETE }
