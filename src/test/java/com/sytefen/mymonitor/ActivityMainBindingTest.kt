/*
 * Checks the generated binding for the main layout. Inflating binds the image and both text lines
 * by their ids. Binding a root that lacks the system-call line throws a NullPointerException that
 * names the missing id.
 */
package com.sytefen.mymonitor

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sytefen.mymonitor.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {

    /**
     * The app theme is wrapped around the application context so the layout inflates with the
     * theme's attributes.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MyMonitor)

    @Test
    fun inflateBindsTheThreeViewsAndBindNamesAMissingOne() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(context))
        assertEquals(R.id.imageView, binding.imageView.id)
        assertEquals(R.id.last_call_text, binding.lastCallText.id)
        assertEquals(R.id.last_system_call_text, binding.lastSystemCallText.id)

        // Holds only two of the three required views, so bind fails on the third.
        val lacking = ConstraintLayout(context).apply {
            addView(ImageView(context).apply { id = R.id.imageView })
            addView(TextView(context).apply { id = R.id.last_call_text })
        }
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(lacking) }
        // The message gives the full resource name, package and id, resolved from the missing
        // view's id.
        assertEquals("Missing required view with ID: com.sytefen.mymonitor:id/last_system_call_text", error.message)
    }
}
