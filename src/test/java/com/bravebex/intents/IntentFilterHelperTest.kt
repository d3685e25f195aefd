/*
 * Tests how IntentFilterHelper turns an image VIEW intent into ImageInfoData bytes, held in a
 * static field and filled at most once until `freshMediaFilter` resets the flag. Content URIs are
 * resolved by row id and file URIs by path, against the fake MediaStore.
 */
package com.bravebex.intents

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.bravebex.image_gallery.data.nano.PhotoGallery
import com.bravebex.vr.CardboardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class IntentFilterHelperTest : PlayerHost() {
    /**
     * Launches the activity with the intent and returns the stored image as "rid path title WxH",
     * or "none" when nothing was stored.
     */
    private fun open(uri: Uri, fresh: Boolean): String {
        if (fresh) freshMediaFilter()
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")
        Robolectric.buildActivity(CardboardActivity::class.java, intent).setup()
        val bytes = IntentFilterHelper.imageInfoBytes ?: return "none"
        return PhotoGallery.ImageInfoData.parseFrom(bytes).run { "$rid $dataPath $title ${width}x$height" }
    }

    @Test
    fun imageViewIntentFillsImageInfoOnceWithThatImagesRow() {
        val a = image(7, "Camera", "a.png", 40, 30)
        val b = image(8, "Camera", "b.png", 20, 10)
        mediaStore(a, b)
        val rowA = "7 ${a["_data"]} a.png 40x30"
        assertEquals(rowA, open(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), true))
        // Without a reset the second intent is ignored, so the first image's row is still there
        // although b's file was opened.
        assertEquals(rowA, open(Uri.fromFile(java.io.File(b["_data"] as String)), false))
        // After a reset, a file URI is matched to its row by path, giving row 8.
        assertEquals("8 ${b["_data"]} b.png 20x10", open(Uri.fromFile(java.io.File(b["_data"] as String)), true))
    }

    @Test
    fun imageOutsideTheIndexOpensNothingAndOneWithoutSizeOpens() {
        val a = image(7, "Camera", "a.png", 40, 30) - "width" - "height"
        mediaStore(a)
        // The bytes live in a static field, so they are cleared here in case an earlier test left
        // some.
        IntentFilterHelper.imageInfoBytes = null
        // Row 9 is not in the store, so nothing is stored.
        assertEquals("none", open(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9"), true))
        // With the size columns removed the image still opens, with a size of 0x0.
        assertEquals("7 ${a["_data"]} a.png 0x0", open(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), true))
    }
}
