/*
 * Maintains cached media kept in two stores: the IMAGES preferences, which map a key to a file
 * path, and MediaPrefs entries that carry a last-used time. cleanUnusedImages picks the IMAGES
 * entries missing from the master key set and passes them to deleteImages. deleteImages removes
 * those files and stamps the current time into the expiry preferences. startCleanupIfExpired
 * checks that stamp against the TTL from setExpiryTtl to decide whether to start the cleaner
 * service, and cleanExpiredEntries ages out MediaPrefs entries on its own.
 */
package io.evdezo.mediacleaner

import android.content.Context
import android.content.Intent
import android.util.Pair
import io.evdezo.core.logger.HSLLogger
import io.evdezo.core.logger.LogGroup
import io.evdezo.mediastore.MediaEntry
import io.evdezo.mediastore.MediaFileDeleter
import io.evdezo.mediastore.MediaPrefs
import io.evdezo.time.TimeUtils
import io.evdezo.userjourney.HSLMediaCleanerService
import java.io.File
import java.util.concurrent.TimeUnit

 /**
  * Each map value must be a file path String. The cast sits outside the try, so a value of another
  * type throws to the caller, and cleanUnusedImages catches that in its own catch. All preference
  * removals are applied once, after the loop.
  */
 fun deleteImages(imagesObjects: Map<String, *>, context: Context) {
    val sharedPreferencesEditor =
        context.getSharedPreferences("IMAGES", Context.MODE_PRIVATE).edit()
    for ((key, value) in imagesObjects) {
        HSLLogger.d("HSLMediaCleanerHelper: Deleting unused image, Name$value")
        sharedPreferencesEditor?.remove(key)
        val imageFile = File(value as String)
        try {
            if (imageFile.exists()) {
                imageFile.delete()
            }
        } catch (e: Throwable) {
            HSLLogger.printStackTrace(
                e,
                "HSLMediaCleanerHelper: Something went wrong. While Evdezo sdk is trying to delete file: " + imageFile.name,
                LogGroup.PT
            )
        }
    }
    sharedPreferencesEditor?.apply()
    // Records when a cleanup last ran; startCleanupIfExpired measures the TTL from this timestamp.
    val updatedTime = System.currentTimeMillis()
    context.getSharedPreferences("_EVDEZO_MEDIA_EXPIRY_SP", Context.MODE_PRIVATE)
        ?.edit()
        ?.putLong("_EVDEZO_MEDIA_EXPIRY_TIMESTAMP", updatedTime)?.apply()
}

 fun startCleanupIfExpired(context: Context) {
    // A missing timestamp reads as 0 and a missing TTL falls back to the fixed default, so before
    // any cleanup has run the check is made against time zero.
    val savedTime = context.getSharedPreferences("_EVDEZO_MEDIA_EXPIRY_SP", Context.MODE_PRIVATE)
        .getLong("_EVDEZO_MEDIA_EXPIRY_TIMESTAMP", 0)
    val validationDays =
        context.getSharedPreferences("_EVDEZO_MEDIA_EXPIRY_SP", Context.MODE_PRIVATE)
            .getLong("_EVDEZO_MEDIA_EXPIRY_KEY", 302400000L)
    val isExpired = TimeUtils.isExpired(savedTime, validationDays)

    if (isExpired) {
        HSLLogger.d("HSLMediaCleanerHelper: Ttl expired ")
        context.startService(Intent(context, HSLMediaCleanerService::class.java))
    } else {
        HSLLogger.d("HSLMediaCleanerHelper: Ttl not Expired ")
    }
}

// Deletes stored images whose keys are no longer referenced.
 fun cleanUnusedImages(context: Context) {
    try {
        val allImageObjects: Map<String, *> =
            context.getSharedPreferences("IMAGES", Context.MODE_PRIVATE).all

        val masterImagesObjects: Pair<HashSet<String>?, *>? =
            ImageKeyProvider.getInstance(context).getMasterImageKeys()

        // Without a master key set nothing is deleted. Removing the master keys from the key view
        // also removes those entries from the map, which leaves only unreferenced images. For
        // example, stored keys a, b and c with master set {a} leave b and c to be deleted.
        if (null != masterImagesObjects?.first) {
            (allImageObjects.keys as MutableCollection<String?>).removeAll(
                (masterImagesObjects.first)!!
            )
            if (allImageObjects.isNotEmpty()) {
                deleteImages(allImageObjects, context)
            }
        }
    } catch (throwable: Throwable) {
        HSLLogger.printStackTrace(throwable)
    }
}

fun setExpiryTtl(context: Context, ttl: Long) {
    context.getSharedPreferences("_EVDEZO_MEDIA_EXPIRY_SP", Context.MODE_PRIVATE)
        .edit()
        .putLong("_EVDEZO_MEDIA_EXPIRY_KEY", ttl)
        .apply()
}

// Removes media entries that have not been used for more than 15 days.
fun cleanExpiredEntries(context: Context) {
    try {
        val map = MediaPrefs.getPreferences(context).all
        // Iterates over a copy of the keys, so the removeEntry calls inside the loop do not change
        // the collection being walked.
        val imageKeys: List<String?> = ArrayList(map!!.keys)
        val currentTimeMillis = System.currentTimeMillis()
        for (imageFileKey in imageKeys) {
            val mediaEntry: MediaEntry? = MediaPrefs.getEntry(context, imageFileKey)
            if (mediaEntry != null) {
                val lastUsed = mediaEntry.lastUsedAt()
                // Entries with no recorded use (zero or negative) are kept. toDays truncates, so
                // an entry unused for 15 days 23 hours gives 15 and stays. One unused for 16 full
                // days gives 16 and is removed along with its file.
                if (lastUsed > 0) {
                    val diff = currentTimeMillis - lastUsed
                    val days = TimeUnit.MILLISECONDS.toDays(diff)
                    if (days > 15) {
                        MediaFileDeleter.deleteFile(context, imageFileKey)
                        MediaPrefs.removeEntry(context, imageFileKey)
                    }
                }
            }
        }
    } catch (throwable: Throwable) {
        HSLLogger.printStackTrace(throwable)
    }
}
