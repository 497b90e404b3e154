// Stand-in for the Firebase KTX entry point: the object that the ktx extension properties hang on.
package com.google.firebase.ktx

object Firebase
