/*
 * Drives HtmlShell through a real activity built by Robolectric, then plays the renderer and the
 * page by calling the web view client, the chrome client and the page bridge directly, since the
 * shadow web view runs no page. Results are read back through the RecordingWebView shadow, which
 * keeps every evaluated script, and through log entries under the HtmlShell tag. HtmlShell keeps
 * its state between tests, so setup builds a fresh activity and teardown unloads the page and puts
 * the host in front. Timed behaviour is checked by advancing the main looper's clock by set
 * amounts.
 */
package ai.lorderio.htmlshell

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Insets
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvora.game.GodotApp
import com.syvora.game.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

/**
 * The jobs of HtmlShell in the app, with the tests calling the web view client, the chrome
 * client and the page bridge as the renderer and the page would.
 */
@RunWith(RobolectricTestRunner::class)
class HtmlShellTest {

    /**
     * Built fresh before each test, and already attached to HtmlShell by its own onCreate.
     */
    private lateinit var app: GodotApp

    @Before
    fun start() {
        // setup() runs create, start and resume, so attach has run by the time get() returns.
        app = Robolectric.buildActivity(GodotApp::class.java).setup().get()
    }

    // HtmlShell outlives a test, so each leaves it with no page and the host in front.
    @After
    fun clean() {
        HtmlShell.unload()
        // Without this, a test that leaves the game in front would make the next test's page start
        // hidden.
        HtmlShell.front("host")
    }

    /**
     * singleOrNull gives null both when there is no web view and when there are several, so a
     * duplicate page also fails the non-null checks.
     */
    private fun web(place: Activity = app): WebView? {
        val content = place.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().singleOrNull()
    }

    /** Shows a plain page, as the game's scripts would, and gives its web view. */
    private fun shown(): WebView {
        HtmlShell.show("<p>a</p>", "black")
        // The !! makes a show that adds no web view fail here rather than later.
        return web()!!
    }

    /**
     * The assignment casts the view's shadow to RecordingWebView, so these tests need it
     * registered as the shadow of WebView.
     */
    private fun shadow(view: WebView): RecordingWebView = Shadow.extract(view)

    private fun client(view: WebView): WebViewClient = shadow(view).webViewClient

    /**
     * Asks the client for the page's own main-frame request and reads the whole body; null means
     * the client left the request to the web view's normal loading.
     */
    private fun served(view: WebView): ByteArray? =
        client(view).shouldInterceptRequest(view, pageRequest("https://shell.local/"))?.data?.readBytes()

    /**
     * Ending the load is what releases messages HtmlShell holds for the page.
     */
    private fun finish(view: WebView) = client(view).onPageFinished(view, "https://shell.local/")

    /**
     * A loss reported as a crash; returning true tells the web view the app dealt with it, and the
     * tests expect true.
     */
    private fun crash(view: WebView) = client(view).onRenderProcessGone(view, object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    })

    /**
     * Messages HtmlShell logged at one priority, such as Log.ERROR, in the order they were
     * written.
     */
    private fun logs(type: Int) = ShadowLog.getLogsForTag("HtmlShell").filter { it.type == type }.map { it.msg }

    /**
     * Runs main-looper tasks due within ms of the fake clock; with 0 only those already due run,
     * which the tests use after starting another activity.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startsFromTheLauncherInTheMainThemeWithTheShellAttached() {
        // Resolving the launcher entry checks the manifest, not just the class used directly.
        val launch = app.packageManager.getLaunchIntentForPackage("com.syvora.game")!!
        val info = app.packageManager.getActivityInfo(launch.component!!, 0)
        assertEquals(GodotApp::class.java.name, info.name)
        // The manifest still names the splash theme, which is why the started activity's theme is
        // checked separately below.
        assertEquals(R.style.GodotAppSplashTheme, info.theme)
        assertEquals(R.mipmap.icon, app.applicationInfo.icon)
        assertEquals(app.getString(R.string.godot_project_name_string), app.applicationInfo.loadLabel(app.packageManager))

        // Starting from the launch intent attaches a second activity, and the later show must land
        // in that one.
        val started = Robolectric.buildActivity(GodotApp::class.java, launch).setup().get()
        assertEquals(R.style.GodotAppMainTheme, started.themeResId)
        HtmlShell.show("<p>up</p>", "black")
        assertTrue(web(started) != null)
    }

    @Test
    fun showServesThePageFromMemoryOverItsColourAndASecondShowReplacesIt() {
        // The accented character checks that the page is served as UTF-8 bytes.
        HtmlShell.show("<p>é</p>", "#ff0000")
        val view = web()!!
        assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
        assertFalse(view.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.height)
        assertEquals(Color.RED, shadow(view).backgroundColor)
        assertEquals("https://shell.local/", shadow(view).lastLoadedUrl)
        // The client answers the main-frame request itself with the stored HTML.
        assertArrayEquals("<p>é</p>".toByteArray(Charsets.UTF_8), served(view))

        HtmlShell.show("<p>b</p>", "#00ff00")
        // The second show reuses the web view; only its colour and served HTML change.
        assertSame(view, web())
        assertEquals(Color.GREEN, shadow(view).backgroundColor)
        assertArrayEquals("<p>b</p>".toByteArray(), served(view))
    }

    @Test
    fun hostMessagesWaitForTheLoadThenGoInOrderAsText() {
        val view = shown()
        // Posted before any load finishes, so both must be held.
        HtmlShell.post("""{"a":1}""")
        HtmlShell.post("two")
        assertTrue(shadow(view).scripts.isEmpty())

        finish(view)
        // Each message becomes the sole element of an array literal and is indexed out, so {"a":1}
        // travels as ["{\"a\":1}"][0] and the page gets the original text; the leading check keeps
        // the call silent when the page defines no receiver.
        assertEquals(
            listOf(
                """window.__fromGodot && window.__fromGodot(["{\"a\":1}"][0]);""",
                """window.__fromGodot && window.__fromGodot(["two"][0]);"""
            ),
            shadow(view).scripts
        )
    }

    @Test
    fun pageMessagesArePolledInOrderAndTheFirstIsLogged() {
        val view = shown()
        pageSays(view, "one")
        pageSays(view, "two")

        // Polling drains in arrival order, and an empty queue gives the empty string rather than
        // null.
        assertEquals("one", HtmlShell.poll())
        assertEquals("two", HtmlShell.poll())
        assertEquals("", HtmlShell.poll())
        // Only the first page message is logged, so the second must not appear.
        assertEquals(listOf("the page's first word: one"), logs(Log.INFO).filter { "first word:" in it })
    }

    @Test
    fun frontHidesAndPausesThePageAndTheHostShowsAndResumesIt() {
        val view = shown()
        HtmlShell.front("game")
        // GONE rather than INVISIBLE: the page gives up its layout space, unlike a page first made
        // while the game is in front.
        assertEquals(View.GONE, view.visibility)
        assertTrue(shadow(view).wasOnPauseCalled())

        HtmlShell.front("host")
        assertEquals(View.VISIBLE, view.visibility)
        assertTrue(shadow(view).wasOnResumeCalled())
    }

    @Test
    fun unloadTakesThePageDownAndDropsItsMessages() {
        val view = shown()
        // One message is held in each direction, so both queues can be checked for emptying.
        HtmlShell.post("held")
        pageSays(view, "unread")

        HtmlShell.unload()
        assertTrue(shadow(view).wasDestroyCalled())
        assertNull(web())
        assertEquals("", HtmlShell.poll())

        // Nothing is raised again, and a later page hears none of the old messages.
        assertTrue(crash(view))
        // Unlike after a plain show, a new activity must not bring the unloaded page back.
        val other = Robolectric.buildActivity(GodotApp::class.java).setup().get()
        idle()
        assertNull(web(other))
        HtmlShell.show("<p>b</p>", "black")
        finish(web(other)!!)
        // The message posted before unload must not reach the new page after its load.
        assertTrue(shadow(web(other)!!).scripts.isEmpty())
    }

    @Test
    fun attachToANewActivityRaisesTheLastPageThereWithTheSideInFront() {
        val old = shown()

        // Building another activity attaches it; idling lets the move run.
        val other = Robolectric.buildActivity(GodotApp::class.java).setup().get()
        idle()
        // The old view is destroyed rather than moved; the new activity gets a fresh view serving
        // the same HTML.
        assertTrue(shadow(old).wasDestroyCalled())
        assertNull(web())
        val moved = web(other)!!
        assertArrayEquals("<p>a</p>".toByteArray(), served(moved))
        // Resumed because the host was in front when the page moved.
        assertTrue(shadow(moved).wasOnResumeCalled())
    }

    @Test
    fun aRendererCrashRaisesThePageAgainAndDropsHeldMessages() {
        val view = shown()
        HtmlShell.post("held")

        assertTrue(crash(view))
        assertTrue(shadow(view).wasDestroyCalled())
        // The replacement lands in the same activity and reloads the page's own address.
        val again = web()!!
        assertNotSame(view, again)
        assertEquals("https://shell.local/", shadow(again).lastLoadedUrl)
        finish(again)
        // The message held for the dead page is dropped rather than passed to its replacement.
        assertTrue(shadow(again).scripts.isEmpty())
    }

    @Test
    fun theBottomMarginFollowsTheKeyboard() {
        val view = shown()
        // Feeds the view an IME inset of the given height at the bottom, as when the keyboard
        // opens or closes.
        fun keyboard(height: Int) = view.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height)).build()
        )

        keyboard(300)
        // The margin equals the inset, so a 300 pixel keyboard lifts the page's bottom by 300.
        assertEquals(300, (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
        keyboard(0)
        // A zero inset clears the margin, returning the page to full height.
        assertEquals(0, (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin)
    }

    @Test
    fun pageDiagnosticsGoToTheLogAtTheirLevel() {
        val view = shown()
        val chrome = shadow(view).webChromeClient
        // true tells the web view the client handled the message.
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("bad", "page.js", 3, ConsoleMessage.MessageLevel.ERROR)))
        chrome.onConsoleMessage(ConsoleMessage("odd", "page.js", 4, ConsoleMessage.MessageLevel.WARNING))
        client(view).onPageStarted(view, "https://shell.local/", null)
        client(view).onReceivedError(view, pageRequest("https://shell.local/"), object : WebResourceError() {
            // The code is passed through as a raw number and appears unchanged in the log line.
            override fun getErrorCode() = -2
            override fun getDescription() = "gone"
        })
        client(view).onReceivedHttpError(view, pageRequest("https://shell.local/"),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        finish(view)

        // Each line carries the level or code, the message, and the source with its line or the
        // address, in call order.
        assertEquals(
            listOf("page ERROR: bad (page.js:3)", "page load error -2: gone (https://shell.local/)", "page load http 404 Not Found (https://shell.local/)"),
            logs(Log.ERROR)
        )
        assertEquals(listOf("page WARNING: odd (page.js:4)"), logs(Log.WARN))
        // containsAll, because HtmlShell writes other info lines too; the finished line reports
        // that no page message has arrived yet.
        assertTrue(logs(Log.INFO).containsAll(listOf(
            "page started: https://shell.local/",
            "page finished: https://shell.local/; the page has said nothing yet"
        )))
    }

    @Test
    fun closeFinishesTheActivity() {
        // close ends the activity HtmlShell is attached to.
        HtmlShell.close()
        assertTrue(app.isFinishing)
    }

    @Test
    fun inspectableTurnsPageDebuggingOnAndFalseChangesNothing() {
        // The flag is static and outlasts a test, so it is reset before each check.
        RecordingWebView.debugging = false
        HtmlShell.inspectable(false)
        assertFalse(RecordingWebView.debugging)
        HtmlShell.inspectable(true)
        assertTrue(RecordingWebView.debugging)

        // A debuggable build has it on as soon as a page is shown.
        RecordingWebView.debugging = false
        // Marking the app debuggable makes the next show turn debugging on without an inspectable
        // call.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shown()
        assertTrue(RecordingWebView.debugging)
    }

    @Test
    fun aColourThatCannotBeParsedGivesBlack() {
        // An unparseable string and an empty one both fall back to black instead of throwing.
        HtmlShell.show("<p>a</p>", "not a colour")
        assertEquals(Color.BLACK, shadow(web()!!).backgroundColor)
        HtmlShell.show("<p>b</p>", "")
        assertEquals(Color.BLACK, shadow(web()!!).backgroundColor)
    }

    @Test
    fun eachNewPageHoldsMessagesUntilItLoadsAndALoadedPageTakesThemAtOnce() {
        val view = shown()
        finish(view)
        // Once the load has finished, a post is handed over at once.
        HtmlShell.post("now")
        assertEquals(listOf("""window.__fromGodot && window.__fromGodot(["now"][0]);"""), shadow(view).scripts)

        // A second show starts a new load, so the later post is held again and the count stays at
        // one.
        HtmlShell.show("<p>b</p>", "black")
        HtmlShell.post("later")
        assertEquals(1, shadow(view).scripts.size)
    }

    @Test
    fun onlyThePagesOwnAddressIsAnsweredFromMemory() {
        val view = shown()
        // A part at the page's own host is not answered, since it is not the main frame.
        assertNull(client(view).shouldInterceptRequest(view, pageRequest("https://shell.local/app.js", main = false)))
        // A main-frame request to another address is not answered either.
        assertNull(client(view).shouldInterceptRequest(view, pageRequest("https://example.com/")))
    }

    @Test
    fun aPageMadeWithSomethingElseInFrontStaysHiddenUntilTheHostIsBack() {
        HtmlShell.front("game")
        val view = shown()
        // Made while the game is in front, the page starts INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.visibility)
        HtmlShell.front("game")
        assertEquals(View.INVISIBLE, view.visibility)

        HtmlShell.front("host")
        // The host's return shows the page only after 500 ms: at 499 it is still hidden, one more
        // millisecond shows it.
        idle(499)
        assertEquals(View.INVISIBLE, view.visibility)
        idle(1)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun attachingTheSameActivityAgainKeepsTheWebView() {
        val view = shown()
        // Attaching the activity that is already attached must change nothing.
        HtmlShell.attach(app)
        idle()
        assertSame(view, web())
        assertFalse(shadow(view).wasDestroyCalled())
    }

    @Test
    fun aCrashReportedByAnOldWebViewChangesNothing() {
        val old = shown()
        // This first crash replaces old with the current view.
        crash(old)
        val current = web()!!
        // old is now stale, so its second report is answered true but must neither destroy nor
        // replace the current view.
        assertTrue(crash(old))
        assertSame(current, web())
        assertFalse(shadow(current).wasDestroyCalled())
    }

    @Test
    fun errorsOfAPartOfThePageAreNotLoggedAndLongConsoleTextIsCut() {
        val view = shown()
        val part = pageRequest("https://shell.local/app.js", main = false)
        // Null error and response are passed; both calls must return without logging and without
        // throwing.
        client(view).onReceivedError(view, part, null)
        client(view).onReceivedHttpError(view, part, null)
        assertTrue(logs(Log.ERROR).isEmpty())

        shadow(view).webChromeClient.onConsoleMessage(ConsoleMessage("x".repeat(700), "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        // A 700-character message is cut to its first 600 characters plus an ellipsis, and LOG
        // level goes to info.
        assertEquals(listOf("page LOG: ${"x".repeat(600)}… (page.js:1)"), logs(Log.INFO).filter { it.startsWith("page LOG") })
    }
}
