/*
 * Holds one permission with its display texts; checked is mutable and starts true.
 */
package com.bravebex.onboarding.models

data class PermissionItem(
        val permission: String,
        val title: String,
        val causeExplanation: String,
        var checked:Boolean = true
)
