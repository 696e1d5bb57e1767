/*
 * Drives MobileHelperPlugin under Robolectric with no web page. PluginHostActivity registers the
 * plug-in before the bridge is built. PluginHost posts the same JSON messages the page's script
 * would, then reads the reply the bridge evaluates back into the WebView. Replies come through the
 * plug-in thread and the main looper, so answer idles both. It then compares the last evaluated
 * script with the one seen before the call. runAll calls every method, seeding old preferences and
 * finishing started activities between calls.
 */
package run

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.HandlerThread
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import ru.belbevio.plugin.mobilehelper.MobileHelperPlugin

/**
 * A minimal Capacitor host for MobileHelperPlugin (example source, not one of the app's screens).
 */
class PluginHostActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Capacitor builds its bridge in BridgeActivity.onCreate, so the plug-in must be
        // registered before super runs.
        registerPlugin(MobileHelperPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}

/**
 * Calls the plug-in the way its web page does: JSON messages to the bridge's androidBridge handler.
 */
class PluginHost {

    val activity: PluginHostActivity

    /**
     * Incremented before each message, so ids start at 1 and each call has its own.
     */
    private var callbackId = 0

    init {
        // The bridge reads the system WebView package on start. The shadow is given one before the
        // activity is built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0"
        })
        // setup runs create through visible, so the bridge and its WebView exist once the
        // constructor returns.
        activity = Robolectric.buildActivity(PluginHostActivity::class.java).setup().get()
    }

    /** Sends the call and returns what it resolved or rejected with; null while it is pending. */
    fun call(method: String, options: JSONObject = JSONObject()): String? {
        val webView = activity.bridge.webView
        // Kept so that a reply to this call can be told apart from a script already on the
        // WebView.
        val before = shadowOf(webView).lastEvaluatedJavascript
        // callbackId ties the bridge's eventual reply to this call; pluginId and methodName pick
        // the method.
        val message = JSONObject().put("callbackId", (++callbackId).toString()).put("pluginId", "MobileHelper")
            .put("methodName", method).put("options", options)
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        return answer(before)
    }

    /** Delivers the result of the activity the last call started, and returns the call's answer. */
    fun finishStartedActivity(resultCode: Int, data: Intent?): String? {
        val before = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
        // Takes the started intent off the queue, so the next call finds the activity that
        // follows.
        val started = shadowOf(activity).nextStartedActivityForResult
        // The started intent is passed back unchanged, so the result reaches the request that
        // started it.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return answer(before)
    }

    private fun answer(before: String?): String? {
        // The plug-in handler thread is found by its name. first throws if no such thread is
        // alive.
        val plugins = Thread.getAllStackTraces().keys.first { it.name == "CapacitorPlugins" } as HandlerThread
        // The plug-in thread runs the call; the main looper then runs whatever it posted, such as
        // evaluating the reply.
        shadowOf(plugins.looper).idle()
        AppHost.idle()
        val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
        // An unchanged script means no reply yet, for example a call still waiting on an activity
        // result.
        if (js == before || js == null) return null
        // Keeps the text between the first fromNative( and the last closing parenthesis, which is
        // the reply's JSON object.
        val result = JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
        // A resolve without data is shown as {}.
        return if (result.getBoolean("success")) "resolved ${result.optJSONObject("data") ?: "{}"}"
        else "rejected ${result.getJSONObject("error").getString("message")}"
    }

    /** Runs each plug-in method as its page would, in the cases worth telling apart. */
    fun runAll(): Map<String, String?> {
        val results = LinkedHashMap<String, String?>()
        results["getSDKVersion"] = call("getSDKVersion")
        results["checkGooglePlay"] = call("checkGooglePlay")
        results["isMIUI"] = call("isMIUI")
        results["checkOldPreferences (none)"] = call("checkOldPreferences")
        // commit writes before returning, so the next call already sees the stored account name
        // and flag.
        activity.getSharedPreferences("ru.belbevio.homecounters_preferences", Context.MODE_PRIVATE).edit()
            .putString("account_name", "user@example.com").putBoolean("privacy_police", true).commit()
        results["checkOldPreferences (present)"] = call("checkOldPreferences")
        results["checkBatteryOptimizationDenied"] = call("checkBatteryOptimizationDenied")
        // Called without its permission option and then with the camera permission, so the two
        // answers can be compared.
        results["shouldShowRequestPermissionRationale (no argument)"] = call("shouldShowRequestPermissionRationale")
        results["shouldShowRequestPermissionRationale (camera)"] = call(
            "shouldShowRequestPermissionRationale", JSONObject().put("permission", "android.permission.CAMERA")
        )
        // Each of these starts an activity. Finishing it as OK with no data shows what the call
        // then answers.
        for (method in listOf("requestBatteryMiUIAutoStart", "requestBatteryOptimisationMiUI", "requestBatteryOptimizationsAll")) {
            call(method)
            // peek leaves the started intent queued for finishStartedActivity.
            results["$method started"] = shadowOf(activity).peekNextStartedActivityForResult()?.intent?.toString()
            results[method] = finishStartedActivity(Activity.RESULT_OK, null)
        }
        call("getEmail")
        results["getEmail started"] = shadowOf(activity).peekNextStartedActivityForResult()?.intent?.toString()
        results["getEmail (OK)"] = finishStartedActivity(
            Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com")
        )
        call("getEmail")
        // A second getEmail whose activity is cancelled, to compare with the OK result carrying an
        // account name.
        results["getEmail (cancelled)"] = finishStartedActivity(Activity.RESULT_CANCELED, null)
        return results
    }
}
