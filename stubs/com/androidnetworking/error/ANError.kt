// Stand-in for Fast Android Networking's ANError (not served by any registry here).
package com.androidnetworking.error

class ANError(message: String, cause: Throwable? = null) : Exception(message, cause)
