/*
 * Round-trips every SourceModel subclass through a Parcel in two ways: once through the shared
 * CREATOR, which reads a leading type string, and once through writeParcelable, which goes by
 * class. The describe helper folds each model into one string, including its subclass-only fields
 * and nested BravebexRequest, so the copies can be compared whole. A separate test pins down how
 * composite query values are joined.
 */
package com.bravebex.library

import android.os.Parcel
import com.bravebex.HostTest
import com.bravebex.networking.services.models.sources.*
import com.bravebex.networking.services.models.sources.BravebexSourceModel.BravebexRequest
import org.junit.Assert.*
import org.junit.Test

class SourceModelsTest : HostTest() {
    /**
     * The parcel is rewound to the start after writing, so the reader sees the data from its first
     * byte.
     */
    private fun parcel(write: (Parcel) -> Unit) = Parcel.obtain().also { write(it); it.setDataPosition(0) }

    /**
     * A Bravebex model without a request prints null in its last part, so model "6" checks that a
     * missing request stays missing after the trip.
     */
    private fun describe(m: SourceModel) = "${m.javaClass} ${m.id} ${m.name} ${m.url} ${m.image} ${m.description} ${m.notSafe} " + when (m) {
        is TextSourceModel -> m.rssUrl
        is CrawlerSourceModel -> "${m.crawlingUrl} ${m.crawlingSchema} ${m.hasCrawlingProblem} ${m.requiresAuth}"
        is BravebexSourceModel -> m.contentRequest?.run { "$endpoint $plainQueryParams $compositeQueryParams" }
        else -> ""
    }

    @Test
    fun eachKindReadBackAsItself() {
        val request = BravebexRequest("feeds/top").apply {
            plainQueryParams["q"] = "vr"
            compositeQueryParams["f"] = hashMapOf("a" to "1")
        }
        val models = listOf(
            UnspecifiedSourceModel("1", "none"),
            TextSourceModel("2", "rss").apply { rssUrl = "http://r" },
            FeedSourceModel("3", "feed").apply { contentRequest = request },
            CrawlerSourceModel("4", "web", "http://c", "{}").apply { requiresAuth = true },
            BravebexSourceModel("5", "bx").apply { contentRequest = BravebexRequest("e") },
            BravebexSourceModel("6", "empty"))
        for (m in models) {
            // Odd ids get notSafe true and even ids false, so both values of the flag go through
            // the parcel.
            m.url = "u${m.id}"; m.image = "i${m.id}"; m.description = "d${m.id}"; m.notSafe = m.id.toInt() % 2 == 1
            val byTag = SourceModel.CREATOR.createFromParcel(parcel { m.writeToParcel(it, 0) })
            val byClass = parcel { it.writeParcelable(m, 0) }.readParcelable<SourceModel>(javaClass.classLoader)!!
            assertEquals(describe(m), describe(byTag))
            assertEquals(describe(m), describe(byClass))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A leading type string that no subclass uses, here "podcast", is refused with
            // IllegalArgumentException.
            SourceModel.CREATOR.createFromParcel(parcel { it.writeString("podcast"); it.writeString("7"); it.writeString("n") })
        }
    }

    @Test
    fun compositeValues() {
        val r = BravebexRequest("e").apply {
            compositeQueryParams["f"] = hashMapOf("a" to "1", "b" to "")
            compositeQueryParams["g"] = hashMapOf()
        }
        // Entries are joined as key:value separated by commas, and an empty value drops its colon,
        // so "b" gives b rather than b:.
        assertEquals("a:1,b", r.getStringifiedCompositeValue("f"))
        // An empty map gives an empty string, while a key that was never added gives null.
        assertEquals("", r.getStringifiedCompositeValue("g"))
        assertNull(r.getStringifiedCompositeValue("h"))
    }
}
