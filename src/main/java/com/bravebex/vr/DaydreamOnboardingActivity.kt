/*
 * Daydream onboarding: the shared OnboardingActivity steps with isDaydream fixed to true.
 */
package com.bravebex.vr

class DaydreamOnboardingActivity : OnboardingActivity() {
    override var isDaydream: Boolean = true
}
