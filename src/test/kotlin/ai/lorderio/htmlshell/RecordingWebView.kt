/*
 * Gives the tests their hooks into the web view: a shadow that records scripts and the debugging
 * switch, a fixed request for the client, and a reflective call into the page bridge.
 */
package ai.lorderio.htmlshell

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's shadow web view, extended to keep every script handed to the page (it keeps only
 * the last) and whether page debugging was turned on (it keeps nothing of that).
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {

    /**
     * Appended in call order and never cleared; each web view has its own shadow, so each starts
     * empty.
     */
    val scripts = ArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // The parent shadow still runs, so its record of the last script stays current.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Shared by all web views and kept between tests, so tests reset it before reading it.
         */
        var debugging = false

        // Named apart, since Kotlin may not hide the static of the same name that it shadows.
        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordDebugging(on: Boolean) {
            debugging = on
        }
    }
}

/** A request of the renderer's, for the page itself or, with main false, one of its parts. */
fun pageRequest(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The page calling HtmlShell.post. The bridge's class is private, so it is reached by reflection from this package. */
fun pageSays(view: WebView, json: String) {
    val bridge = Shadow.extract<ShadowWebView>(view).getJavascriptInterface("HtmlShell")
    // Looked up by the name post and a single String parameter, so the bridge must keep that
    // signature.
    bridge.javaClass.getMethod("post", String::class.java).invoke(bridge, json)
}
