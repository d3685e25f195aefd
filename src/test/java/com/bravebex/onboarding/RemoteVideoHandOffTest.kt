/*
 * Checks how the onboarding activity copies a remote video hand-off from its launch intent into
 * IntentFilterHelper's static fields. Before each launch, handOff clears those fields and the
 * private initRemote flag, so every launch reads its intent afresh. It then returns the mode, id
 * and title for comparison.
 */
package com.bravebex.onboarding

import android.content.Intent
import com.bravebex.HostTest
import com.bravebex.intents.IntentFilterHelper
import com.bravebex.networking.pulse.services.data.ResourceModel
import com.bravebex.vr.CardboardOnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteVideoHandOffTest : HostTest() {
    // The helper reads only the first intent of a process; each hand-off here stands for a new process.
    private fun handOff(intent: Intent): List<Any?> {
        // Reflection is needed because initRemote is private. The public fields are reset as well,
        // so values left from an earlier launch cannot pass an assertion.
        IntentFilterHelper::class.java.getDeclaredField("initRemote").apply { isAccessible = true }.set(null, false)
        IntentFilterHelper.remoteVideoMode = 0
        IntentFilterHelper.remoteVideoId = null
        IntentFilterHelper.remoteVideoTitle = ""
        launch(CardboardOnboardingActivity::class.java, intent).pause().stop().destroy()
        return IntentFilterHelper.run { listOf(remoteVideoMode, remoteVideoId, remoteVideoTitle) }
    }

    @Test
    fun extrasFillRemoteVideoFieldsStringsWinning() {
        val item = ResourceModel("scheme-1", "Parcel title")
        val intent = Intent(app, CardboardOnboardingActivity::class.java).putExtra("resource_item", item)
        // A parcelled item alone, without resource_mode, leaves every field at its reset value.
        assertEquals(listOf(0, null, ""), handOff(intent))
        intent.putExtra("resource_mode", 2)
        // With a mode present, the id and title come from the ResourceModel.
        assertEquals(listOf(2, "scheme-1", "Parcel title"), handOff(intent))
        intent.putExtra("resource_scheme_id", "scheme-2").putExtra("resource_title", "Title")
        // Plain string extras override the parcelled item's id and title.
        assertEquals(listOf(2, "scheme-2", "Title"), handOff(intent))
    }
}
