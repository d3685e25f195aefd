/*
 * Cardboard onboarding: the shared OnboardingActivity steps with isDaydream fixed to false.
 */
package com.bravebex.vr

class CardboardOnboardingActivity : OnboardingActivity() {
    override var isDaydream: Boolean = false
}
