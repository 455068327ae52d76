/*
 * Four layout resource ids, each read once when the object is first used.
 */
package app.ads

import app.alarm.R

/** The native ad layouts, one per factory. */
object LayoutIds {
    val nativeAdLayout = R.layout.native_ad
    val mediaAdLayout = R.layout.media_ad
    val contentAdLayout = R.layout.content_ad
    val storeAdLayout = R.layout.store_ad
}
