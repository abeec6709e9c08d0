/*
 * Runs as a launcher test: it resolves the Activity to start from system properties and builds it
 * through setup and visible. It then idles the main looper so posted work runs before anything is
 * read. Finally it reports the first Activity the screen itself started, prints the visible view
 * tree, and on 64-bit x86 hosts draws the decor view into a PNG.
 */
package com.ralvalix.pegasus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (not part of `mvn test`): opens the launcher, or the Activity named by -Dstart.activity
 * with the string extras of -Dstart.extras (k=v,k2=v2), writes the screen to target/screen.png
 * (x86_64 only: the native graphics runtime has no Arm build) and prints the view tree.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreenshot {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val name = System.getProperty("start.activity").orEmpty()
        val intent = if (name.isEmpty()) context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        else Intent().setClassName(context, runCatching { Class.forName(name).name }.getOrDefault("com.ralvalix.pegasus.ui.$name"))
        // Pairs without "=" are dropped; a value keeps everything after the first "=", so "k=a=b"
        // puts "a=b" under k.
        System.getProperty("start.extras").orEmpty().split(',').filter { it.contains('=') }
                .forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().visible().get()
        // Runs pending main-thread work before the started intent and the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the first intent this Activity started is checked, e.g. a launcher that opens
        // another screen at once.
        val shown = shadowOf(activity).nextStartedActivity?.component?.className
        if (shown != null) println("START opened $shown")
        val root = activity.window.decorView
        printTree(root, "")
        if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screen.png")
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("START wrote ${out.absolutePath}")
        }
    }

    private fun printTree(view: View, indent: String) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids with no resource entry, such as generated ones, print without a name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
