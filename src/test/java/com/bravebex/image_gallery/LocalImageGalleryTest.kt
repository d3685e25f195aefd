/*
 * Tests LocalImageGallery against the fake MediaStore provider from PlayerHost. Four images in
 * three buckets are stored, and the query for one bucket fails. The gallery must still finish with
 * one error, encode every bucket and the images of the working buckets as PhotoGallery protobuf
 * bytes, and write thumbnails.
 */
package com.bravebex.image_gallery

import android.graphics.BitmapFactory
import com.bravebex.android_core.storage.ThumbnailManager
import com.bravebex.android_core.storage.ThumbnailType
import com.bravebex.image_gallery.data.nano.PhotoGallery
import com.bravebex.intents.PlayerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalImageGalleryTest : PlayerHost() {
    @Test
    fun requestImagesGivesBucketsAndImagesWithThumbnailsAndGoesOnPastAFailingBucket() {
        val store = mediaStore(image(2, "Camera", "a.png", 40, 30), image(3, "Camera", "b.png", 20, 10),
                image(1, "Shots", "c.png", 30, 20), image(5, "Broken", "d.png", 10, 10))
        // Bucket ids are "b" plus the bucket name, and this id makes the fake provider throw on
        // that bucket's image query.
        store.failingBucket = "bBroken"
        val errors = ArrayList<String>()
        var received = 0
        val gallery = LocalImageGallery(object : LocalImageGalleryHandler {
            override fun onError(errorText: String) { errors += errorText }
            override fun onImagesReceived() { received++ }
        })
        gallery.requestImages()
        await { received == 1 }

        assertEquals(1, errors.size)
        // The single error names the failing bucket, and the gallery still reports its images
        // once.
        assertTrue(errors[0].contains("Broken"))
        val buckets = PhotoGallery.BucketInfoDataList.parseFrom(gallery.bucketBytes).list
        // The fake returns the buckets as Broken, Shots, Camera, but they come out ordered by rid,
        // which matches each bucket's first row id.
        assertEquals(listOf("1 Shots bShots", "2 Camera bCamera", "5 Broken bBroken"), buckets.map { "${it.rid} ${it.name} ${it.id}" })
        val images = PhotoGallery.ImageInfoDataList.parseFrom(gallery.imageBytes).list
        assertEquals(listOf("1 1 c.png 30x20", "2 2 a.png 40x30", "3 2 b.png 20x10"),
                images.map { "${it.rid} ${it.bucketRowId} ${it.title} ${it.width}x${it.height}" })
        for (image in images) {
            assertEquals(storage.resolve("DCIM/${if (image.rid == 1L) "Shots" else "Camera"}/${image.title}").path, image.dataPath)
            assertEquals(ThumbnailManager.getThumbnailPath(ThumbnailType.GALLERY, image.dataPath).path, image.thumbnailUrl)
            // These images are small, so each thumbnail keeps the source width.
            assertEquals(image.width, BitmapFactory.decodeFile(image.thumbnailUrl).width)
        }
    }
}
