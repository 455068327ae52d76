/*
 * Gives readable names to the view ids of the ad layouts. The store layout has ids of its own with
 * a store_ prefix, and the tests expect its views to be reported by those names.
 */
package app.ads

import app.alarm.R

/** The asset views of the native ad layouts; the media and content layouts share the first five. */
object ViewIds {
    val headline = R.id.headline
    val body = R.id.body
    val icon = R.id.icon
    val callToAction = R.id.call_to_action
    val media = R.id.media
    val advertiser = R.id.advertiser
    val starRating = R.id.star_rating
    val store = R.id.store
    val price = R.id.price
    val adChoices = R.id.ad_choices
    val storeHeadline = R.id.store_headline
    val storeBody = R.id.store_body
    val storeIcon = R.id.store_icon
    val storeCallToAction = R.id.store_call_to_action
    val storeStoreView = R.id.store_store
    val storePriceView = R.id.store_price
}
