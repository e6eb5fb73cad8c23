package ai.lorderio.htmlshell

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray

/**
 * Shows an HTML page in a web view over the Godot activity and passes messages between the
 * page and the host.
 *
 * Web view work happens on the UI thread. The page's messages arrive on another thread and
 * wait in a concurrent queue for the host to take them.
 */
object HtmlShell {

    private const val TAG = "HtmlShell"

    /** Longest piece of page text put into a log line. */
    private const val LOG_MOST = 600

    private var activity: Activity? = null

    /** The web view, once it has been made. */
    private var web: WebView? = null

    /** The page last shown. */
    private var html: String? = null

    /** The page as bytes, served from memory when the web view asks for `https://shell.local/`. */
    @Volatile private var served: ByteArray? = null

    /** Whether the page has called back yet, for the log. */
    @Volatile private var heard = false

    /** Whether the page is finished loading. Messages wait inside until it is. */
    private var loaded = false

    /** Messages for the page from the host, held until the page is there to receive them. */
    private val pending = ArrayList<String>()

    /** Messages from the page, waiting for the host to take them, in the order they came. */
    private val inbox = ConcurrentLinkedQueue<String>()

    /** The background colour of the web view, seen before the page has drawn itself. */
    private var ground = Color.BLACK

    /** Which side is in front: "host" shows the page, anything else hides it. */
    @Volatile var frontIs = "host"

    /**
     * Make sure this activity is the one the page is fitted into. When the activity has changed,
     * the old web view is taken down and the last page is raised again in the new one.
     */
    @JvmStatic
    fun attach(newActivity: Activity) {
        val previous = activity
        // The first attach is not a move, and neither is attaching the same activity again.
        val moved = previous != null && previous !== newActivity
        activity = newActivity
        if (!moved) return

        // The old web view belongs to the old activity, so it is taken down before one is made
        // in the new one.
        val stale = web
        web = null
        loaded = false
        if (stale != null) {
            (stale.parent as? ViewGroup)?.removeView(stale)
            stale.destroy()
        }
        val remembered = html ?: return
        // This is posted to the new window so the web view is made on the UI thread. front then
        // reapplies the last recorded side to the new view.
        newActivity.window.decorView.post {
            raise(newActivity, remembered)
            front(frontIs)
        }
    }

    /** Let the page be inspected over adb, when asked for. */
    @JvmStatic
    fun inspectable(on: Boolean) {
        // Passing false does nothing, so debugging stays on once it has been turned on.
        val current = activity ?: return
        if (on) current.runOnUiThread {
            WebView.setWebContentsDebuggingEnabled(true)
            Log.i(TAG, "the page can be inspected over adb")
        }
    }

    /**
     * Show this page over the given background colour. If one is already up it is replaced.
     * A colour that cannot be parsed gives black.
     */
    @JvmStatic
    fun show(page: String, colour: String) {
        val place = activity ?: return
        html = page
        // parseColor throws on a name or format it does not know, and on an empty string, which
        // falls back to opaque black.
        ground = try { Color.parseColor(colour) } catch (e: IllegalArgumentException) { Color.BLACK }
            catch (e: StringIndexOutOfBoundsException) { Color.BLACK }
        place.runOnUiThread { raise(place, page) }
    }

    private fun raise(place: Activity, page: String) {
        val existing = web
        if (existing != null) {
            loaded = false
            heard = false
            // The new page is shown over its own colour, as a new web view would be.
            existing.setBackgroundColor(ground)
            // The bytes are replaced before loadUrl, so the request answers with the new page.
            // heard is reset so the new page's first word is logged.
            served = page.toByteArray(Charsets.UTF_8)
            Log.i(TAG, "loading the page: ${page.length} characters, ${served?.size} bytes")
            existing.loadUrl("https://shell.local/")
            return
        }

        // Page debugging is on for debuggable builds.
        if (place.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val made = WebView(place)
        made.settings.javaScriptEnabled = true
        made.settings.domStorageEnabled = true
        // The page may play sound without a tap first.
        made.settings.mediaPlaybackRequiresUserGesture = false
        made.setBackgroundColor(ground)
        made.addJavascriptInterface(Bridge, "HtmlShell")

        // The page's console messages go to the log.
        made.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage?): Boolean {
                if (m == null) return false
                // The source is cut to 600 characters and then to its last 80, which keeps the
                // file name end.
                val line = "page ${m.messageLevel()}: ${cut(m.message())} (${cut(m.sourceId()).takeLast(80)}:${m.lineNumber()})"
                when (m.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> Log.e(TAG, line)
                    ConsoleMessage.MessageLevel.WARNING -> Log.w(TAG, line)
                    ConsoleMessage.MessageLevel.DEBUG -> Log.d(TAG, line)
                    else -> Log.i(TAG, line)
                }
                // Returning true stops the default console handling, so each message is logged
                // only once.
                return true
            }
        }
        made.webViewClient = object : WebViewClient() {
            // The page's own address is answered from memory; every other request goes on as usual.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // This runs on a background thread, not the UI thread, which is why served is
                // volatile.
                val body = served ?: return null
                return if (request?.url?.toString() == "https://shell.local/") {
                    WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(body))
                } else null
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (view === web) Log.i(TAG, "page started: ${cut(url).take(120)}")
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only errors for the page itself are logged.
                if (request?.isForMainFrame != true) return
                Log.e(TAG, "page load error ${error?.errorCode}: ${error?.description} (${cut(request.url?.toString()).take(120)})")
            }
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // Only errors for the page itself are logged.
                if (request?.isForMainFrame != true) return
                Log.e(TAG, "page load http ${errorResponse?.statusCode} ${errorResponse?.reasonPhrase} (${cut(request.url?.toString()).take(120)})")
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                // A web view which has been thrown away is ignored.
                if (view !== web) return
                Log.i(TAG, "page finished: ${cut(url).take(120)}; the page has said ${if (heard) "its first word" else "nothing yet"}")
                loaded = true
                // Held messages go out in the order they were posted.
                for (message in pending) evaluate(message)
                pending.clear()
            }
            // The renderer dying must not take the host with it: the web view is taken down and
            // the page is raised again.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Returning true tells the system the crash was handled; returning false would end
                // the app's process too.
                if (view == null || view !== web) return true
                Log.w(TAG, "the page's renderer is gone (crashed: ${detail?.didCrash()}): loading the page again")
                // Messages still waiting were for the page that is gone.
                web = null
                loaded = false
                unseen = false
                pending.clear()
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                val current = activity
                val remembered = html
                // This callback already runs on the UI thread, so the page is raised directly.
                if (current != null && remembered != null) raise(current, remembered)
                return true
            }
        }

        // Keeps the page above the keyboard by giving it a bottom margin the height of the
        // keyboard, on Android 11 and later.
        made.setOnApplyWindowInsetsListener { view, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val params = view.layoutParams as? ViewGroup.MarginLayoutParams
                val keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom
                // The layout params are only reset when the height changes, so a layout pass is
                // only asked for then. With the keyboard hidden the inset is 0 and the margin goes
                // back to 0.
                if (params != null && params.bottomMargin != keyboard) {
                    params.bottomMargin = keyboard
                    view.layoutParams = params
                }
            }
            // The insets are passed on to the web view's own handling.
            view.onApplyWindowInsets(insets)
        }

        // The page fills the content area.
        place.addContentView(made, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        web = made
        // Timers are shared by all web views in the process; make sure they run.
        made.resumeTimers()
        // With something else in front, the page is drawn hidden so it is ready when it is
        // brought forward.
        if (frontIs != "host") {
            // Pre-rastering lets the hidden page draw before it is made visible.
            made.settings.offscreenPreRaster = true
            made.visibility = View.INVISIBLE
            unseen = true
        }

        loaded = false
        heard = false
        served = page.toByteArray(Charsets.UTF_8)
        Log.i(TAG, "loading the page: ${page.length} characters, ${served?.size} bytes")
        made.loadUrl("https://shell.local/")
    }

    /** Whether the page was made while something else was in front and has not been shown yet. */
    private var unseen = false

    /** Longest wait for the page's first drawing before it is shown anyway. */
    private const val UNSEEN_MOST_MS = 500L

    /**
     * What is in front: "host" shows and resumes the page, anything else hides and pauses it.
     * A page that has not been shown yet is left as it is when something else comes in front.
     */
    @JvmStatic
    fun front(who: String) {
        val place = activity ?: return
        // This is recorded before the UI thread runs, so a web view made later also picks up the
        // side in front.
        frontIs = who
        place.runOnUiThread {
            // With no web view yet, only frontIs is kept, and raise applies it.
            val page = web ?: return@runOnUiThread
            if (who == "host") {
                page.onResume()
                page.resumeTimers()
                if (unseen) {
                    unseen = false
                    // Show the page once it has drawn, or after a short wait at most.
                    val reveal = Runnable {
                        // This runs twice, once from the drawing callback and once from the delay;
                        // showing the page again is harmless. The checks keep a replaced web view,
                        // or one whose host has since left the front, hidden.
                        if (page === web && frontIs == "host") page.visibility = View.VISIBLE
                    }
                    page.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) = reveal.run()
                    })
                    page.postDelayed(reveal, UNSEEN_MOST_MS)
                } else page.visibility = View.VISIBLE
                // Have the keyboard margin worked out again.
                page.requestApplyInsets()
            } else if (!unseen) {
                page.visibility = View.GONE
                page.pauseTimers()
                page.onPause()
            }
        }
    }

    /** Throw this page and its web view away. */
    @JvmStatic
    fun unload() {
        val place = activity ?: return
        // With html cleared, a later attach or renderer crash does not raise the page again.
        html = null
        served = null
        place.runOnUiThread {
            val page = web ?: return@runOnUiThread
            web = null
            loaded = false
            unseen = false
            pending.clear()
            // Messages the old page sent but the host has not taken are dropped.
            inbox.clear()
            (page.parent as? ViewGroup)?.removeView(page)
            page.destroy()
        }
    }

    /** Send a JSON message to the page, or hold it until the page has loaded. */
    @JvmStatic
    fun post(json: String) {
        val place = activity ?: return
        place.runOnUiThread {
            // loaded and pending are only read and changed on the UI thread, so they need no
            // locking.
            if (loaded) evaluate(json) else pending.add(json)
        }
    }

    private fun evaluate(json: String) {
        // The message is written into the script as a quoted JSON string, so the page receives
        // the text itself.
        val posted = JSONArray().put(json).toString()
        // The one-element array is indexed in the script, so the page gets the message as a
        // string, not parsed JSON. For {"a":1} the script reads ["{\"a\":1}"][0], which is the
        // text {"a":1}. If the page has not defined __fromGodot, the message is dropped without an
        // error.
        web?.evaluateJavascript("window.__fromGodot && window.__fromGodot($posted[0]);", null)
    }

    /** Take the next thing the page has said, or an empty string if it has said nothing. */
    @JvmStatic
    fun poll(): String = inbox.poll() ?: ""

    /**
     * Finish the activity and remove its task, so the app starts fresh.
     */
    @JvmStatic
    fun close() {
        val place = activity ?: return
        place.runOnUiThread {
            Log.i(TAG, "closing for a fresh start: the update is in")
            place.finishAndRemoveTask()
        }
    }

    /** The half of the bridge that is driven from the page. */
    private object Bridge {
        @JavascriptInterface
        fun post(json: String) {
            if (!heard) {
                heard = true
                Log.i(TAG, "the page's first word: ${cut(json)}")
            }
            // Calls from the page arrive on a background thread, so only the concurrent queue is
            // touched here.
            inbox.add(json)
        }
    }

    private fun cut(s: String?): String {
        if (s == null) return ""
        // For example, 700 characters give the first 600 followed by "…".
        return if (s.length > LOG_MOST) s.substring(0, LOG_MOST) + "…" else s
    }
}
