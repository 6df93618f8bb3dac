/*
 * Starts the stub book server as a child Java process on a free port, waits until it accepts
 * connections, and points the app at it. It then opens whatever the launcher starts, prints the
 * screen's class and its visible texts, and draws the window into a PNG. The server process is
 * destroyed however the run ends.
 */
package com.brilelin.fizika

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Başlatma (sınaq deyil): stubs/BookServer-i qaldırır, tətbiqi ona yönəldir, LauncherActivity-ni
 * başladıcı kimi açır, açdığı ekranın sinfini və mətnlərini çap edir, ekran şəklini
 * target/start.png-ə yazır. `mvn -B -ntp -q test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        // Binding port 0 lets the OS pick a free port; the socket is closed so the child process
        // can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/BookServer.java", "$port").inheritIO().start()
        try {
            // Polls every 100 ms until a connection succeeds.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
            System.setProperty("fizika.base_url", "http://127.0.0.1:$port")
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // The launcher is built from the package's launch intent, and its first started intent
            // decides the next screen.
            val launcher = Robolectric.buildActivity(activity(launch.component!!.className), launch).setup().get()
            val next = shadowOf(launcher).nextStartedActivity
            val screen = Robolectric.buildActivity(activity(next.component!!.className), next).setup().get()
            println("App: ${app.javaClass.name}\nEkran: ${screen.javaClass.name}")
            texts(screen.window.decorView)
            val root = screen.window.decorView
            // The NATIVE graphics mode on the class gives real pixels. The bitmap matches the
            // decor view's laid-out size.
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Ekran şəkli: target/start.png")
        } finally {
            server.destroy()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activity(name: String) = Class.forName(name) as Class<out Activity>

    private fun texts(v: View) {
        // An empty EditText prints its hint in brackets, any other non-empty TextView its text.
        // Traversal is depth-first in child order.
        if (v is EditText && v.text.isEmpty()) println("  [${v.hint}]")
        else if (v is TextView && v.text.isNotEmpty()) println("  ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
