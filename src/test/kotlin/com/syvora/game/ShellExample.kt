/*
 * Runs one pass of the shell's life in order and prints each stage: launch, a show with two posts
 * held, the renderer fetching and finishing the page, two page messages polled, the front switched
 * both ways, and unload.
 */
package com.syvora.game

import ai.lorderio.htmlshell.HtmlShell
import ai.lorderio.htmlshell.RecordingWebView
import ai.lorderio.htmlshell.pageRequest
import ai.lorderio.htmlshell.pageSays
import android.view.ViewGroup
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

/**
 * The example: it starts the app as Android would and plays the game engine's scripts, which are
 * not rebuilt here. Robolectric's web view runs no page, so the example also answers for the
 * renderer and the page by calling the web view client and the page bridge. Its name keeps it out
 * of plain `mvn test`; `mvn -B test -Dtest=ShellExample` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class ShellExample {

    @Test
    fun run() {
        // Built from the launch intent, so the activity started is the one the manifest names.
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.syvora.game")
        val app = Robolectric.buildActivity(GodotApp::class.java, launch).setup().get()
        println("started: ${app.javaClass.name}")

        HtmlShell.show("<html><body><p>Hello from the page</p></body></html>", "#203040")
        HtmlShell.post("""{"score":1}""")
        HtmlShell.post("""{"score":2}""")

        val content = app.findViewById<ViewGroup>(android.R.id.content)!!
        // The page is taken as the content frame's last child; the cast fails if its web view is
        // not there.
        val web = content.getChildAt(content.childCount - 1) as WebView
        val renderer: RecordingWebView = Shadow.extract(web)
        // The request uses the address the page was loaded from, so the client answers it from
        // memory.
        val served = renderer.webViewClient.shouldInterceptRequest(web, pageRequest(renderer.lastLoadedUrl))
        println("served for ${renderer.lastLoadedUrl}: ${served!!.data.readBytes().toString(Charsets.UTF_8)}")
        // Finishing the load releases the two posts, which then show in the recorded scripts.
        renderer.webViewClient.onPageFinished(web, renderer.lastLoadedUrl)
        for (script in renderer.scripts) println("handed to the page: $script")

        pageSays(web, """{"ready":true}""")
        pageSays(web, """{"clicked":"start"}""")
        // Loops until poll gives the empty string, so the last line printed is that empty poll.
        do {
            val said = HtmlShell.poll()
            println("poll: \"$said\"")
        } while (said.isNotEmpty())

        HtmlShell.front("game")
        println("game in front: the page is ${if (web.visibility == View.GONE) "gone" else "shown"}")
        HtmlShell.front("host")
        println("host in front: the page is ${if (web.visibility == View.VISIBLE) "shown" else "hidden"}")

        HtmlShell.unload()
        // Destruction is read back from the shadow, since the view object itself still exists.
        println("unloaded: the web view is ${if (renderer.wasDestroyCalled()) "destroyed" else "still up"}")
    }
}
