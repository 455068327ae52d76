/*
 * Bridges a Flutter method channel to Android actions: opening the app's store listing, requesting
 * an in-app review, composing an email and opening a URL. setUp must run before any call, because
 * it initialises the lateinit context, activity, package name and review manager and installs the
 * handler. Each known method name starts its action and replies success(true) without waiting for
 * the outcome, and an unknown name gets notImplemented. The review path is asynchronous:
 * requestReviewFlow completes into startReviewFlow, which either launches the review dialog or
 * falls back to the store page.
 */
package app.ads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StorePlugin {
    /**
     * This name must match the channel name used on the Dart side.
     */
    private val channelName = "store_plugin"
    private lateinit var context: Context

    private lateinit var packageName: String
    private lateinit var activity: Activity
    private  var channel: MethodChannel? = null
    private lateinit var reviewManager: ReviewManager

    /**
     * Calling setUp again replaces the channel, context, activity and review manager with the new
     * ones.
     */
    fun setUp(context: Context, activity: Activity, binaryMessenger: BinaryMessenger) {
        this.context = context
        this.activity = activity
        packageName = context.packageName
        reviewManager = ReviewManagerFactory.create(context)
        channel = MethodChannel(binaryMessenger, channelName)
        channel!!.setMethodCallHandler { call, result ->
            handleMethodCall(
                call, result
            )
        }
    }

     /**
      * The true reply means the action was started, not that it succeeded.
      */
     fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openStore" -> {
                openStore()
                result.success(true)
            }

            "reviewApp" -> {
                requestReview()
                result.success(true)
            }

            "sendEmail" -> {
                // For sendEmail the arguments must be a map and for openUrl a String. Any other
                // type throws from their casts.
                sendEmail(call.arguments)
                result.success(true)
            }

            "openUrl" -> {
                openUrl(call.arguments)
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    fun openStore() {
        // The market scheme targets the Play Store app, and the catch falls back to the web
        // listing when no activity handles it.
        val uri: Uri = Uri.parse("market://details?id=$packageName")

        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // These flags open the listing as its own document task and keep it out of the back
            // stack once the user leaves.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NO_HISTORY
            )
        }

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The fallback uses the same package id. If nothing handles this intent either, the
            // exception is not caught.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    fun openUrl(arguments: Any) {
        var url = arguments as String
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://$url"
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The failure is only logged, and the channel has already been told true.
            Log.e("StorePlugin", e.message ?: "")
        }
    }


    fun requestReview() {
        try {
            // The request is asynchronous. Its listener hands this plugin and the finished task to
            // startReviewFlow, and exceptions thrown while starting it are swallowed.
            val request: Task<ReviewInfo> = reviewManager.requestReviewFlow()
            request.addOnCompleteListener {
                startReviewFlow(
                    this, it
                )
            }
        } catch (e: Exception) {
        }
    }

    fun sendEmail(arguments: Any) {
        // The cast is unchecked. A missing key gives null, so without "email" the EXTRA_EMAIL
        // array holds one null.
        val fields = arguments as Map<String, String>
        val email = arrayOf(fields["email"])
        val subject = fields["subject"]
        val body = fields["body"]

        val emailIntent = Intent(Intent.ACTION_SENDTO)
        // A bare mailto: URI limits handlers to email apps, and the recipient travels in
        // EXTRA_EMAIL instead.
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)

        try {
            // A device with no email app makes this call do nothing.
            context.startActivity(emailIntent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    companion object {
        fun startReviewFlow(plugin: StorePlugin, request: Task<*>) {
            // Only a successful request is acted on, and a failed task is dropped.
            if (request.isSuccessful) {
                val reviewInfo = request.getResult() as ReviewInfo
                // The flow is launched before the no-op check below, so in that case the store
                // page opens after launchReviewFlow has already been called.
                val flow: Task<Void?> = plugin.reviewManager.launchReviewFlow(plugin.activity, reviewInfo)
                // The review dialog will not be shown, so open the store page instead
                if (reviewInfo.toString().contains("isNoOp=true")) {
                    plugin.openStore()
                    // Returning here skips attaching the completion listener.
                    return
                }
                // The completion is only forwarded to onReviewFlowComplete, which does nothing
                // with the task.
                flow.addOnCompleteListener { task -> onReviewFlowComplete(task) }
            }
        }

        fun onReviewFlowComplete(task: Task<Void?>) {
        }
    }
}
