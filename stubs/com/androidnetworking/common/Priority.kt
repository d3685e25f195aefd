// Stand-in for Fast Android Networking's Priority (not served by any registry here).
package com.androidnetworking.common

enum class Priority {
    MEDIUM
}
