/*
 * Starts the activity the manifest declares as launcher, using its launch intent, and prints the
 * text of every visible, non-empty TextView in view-tree order.
 */
package com.alberen.smsgateway

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 앱 시작: 안드로이드처럼 매니페스트의 런처 화면을 띄우고, 화면에 보이는 글자를 찍는다.
 * mvn -q test -Dtest=AppLauncher   (이름이 *Test 가 아니라 mvn test 에서는 빠진다)
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        fun show(v: View) {
            // A hidden view is skipped together with all of its children.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(activity.window.decorView)
    }
}
