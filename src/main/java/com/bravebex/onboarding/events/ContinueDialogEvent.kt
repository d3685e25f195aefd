package com.bravebex.onboarding.events

/**
 * Posted by ContinueWithoutPermissionsDialog: confirm is true for continue, false for the
 * negative button.
 */
class ContinueDialogEvent(val confirm: Boolean)
