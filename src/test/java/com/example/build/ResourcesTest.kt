package com.example.build

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.example.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun resourcesLoad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertNotNull(context.getDrawable(R.drawable.ic_stat_edupro_notification))
        assertNotNull(context.resources.getFont(R.font.naskh))
        assertEquals("الملفات", context.getString(R.string.drive_tab_label))
    }
}
