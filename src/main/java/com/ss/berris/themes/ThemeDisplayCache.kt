/*
 * Process-wide maps filled by other code and read by getBannerUrl; they live only in memory and
 * start empty on each launch.
 */
package com.ss.berris.themes

import com.activeandroid.query.Select
import com.ss.berries.R

/**
 * Banners of daily themes: names and image URLs learnt at run time, keyed by theme sId.
 */
object ThemeDisplayCache {

    /** sIds of the themes whose banners ship with the app (none in this build). */
    val ids: List<Int> = listOf()

    val mapIdToBanner: MutableMap<Int, String> = HashMap()
    val mapIdToBannerUrl: MutableMap<Int, String> = HashMap()

    /**
     * Ignores id and returns the same drawable for every theme.
     */
    fun getCachedDrawableId(id: Int): Int = R.drawable.banner_aris_skew_blur

    /**
     * The learnt banner URL, else the stored theme's image, or "drawable://<defaultDrawableId>" when
     * none is known.
     */
    fun getBannerUrl(id: Int, defaultDrawableId: Int): String {
        // The in-memory URL wins, and only when it is absent is the local Theme2 table queried. An
        // empty cached URL is therefore not replaced by the stored image and ends as the drawable
        // fallback.
        val url = mapIdToBannerUrl[id] ?: Select().from(Theme2::class.java).where("sId = ?", id).executeSingle<Theme2>()?.image
        return if (url.isNullOrEmpty()) "drawable://$defaultDrawableId" else url
    }
}
