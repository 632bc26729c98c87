/*
 * Robolectric tests of the preference helpers. SPUtils instances chosen by file name keep separate
 * values under the same key, fall back to a given default when a key is absent and drop a key on
 * remove. ShareParamUtils is used through its static typed put and get calls and clear, after
 * which a key reads back as "" or 0.
 */
package com.dorritra.framework.utils

import com.dorritra.framework.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class StorageTest {

    @Test
    fun spUtilsKeepsValuesPerFileAcrossInstances() {
        // The no-argument instance and the u1 instance are separate stores for the same key.
        SPUtils.getInstance().put("token", "t1")
        SPUtils.getInstance("u1").put("token", "t2")
        assertEquals("t1", SPUtils.getInstance().getString("token"))
        assertEquals("t2", SPUtils.getInstance("u1").getString("token"))
        assertEquals("none", SPUtils.getInstance("u2").getString("token", "none"))
        SPUtils.getInstance("u1").remove("token")
        assertEquals("", SPUtils.getInstance("u1").getString("token", ""))
    }

    @Test
    fun shareParamUtilsStoresEachTypeUntilCleared() {
        ShareParamUtils.putString("name", "FineChat")
        ShareParamUtils.putInt("CRASH", 3)
        ShareParamUtils.putBoolean("sound", false)
        assertEquals("FineChat", ShareParamUtils.getString("name"))
        assertEquals(3, ShareParamUtils.getInt("CRASH"))
        assertFalse(ShareParamUtils.getBoolean("sound", true))
        // A key never stored returns the given default.
        assertTrue(ShareParamUtils.getBoolean("vibrate", true))
        ShareParamUtils.clear("name")
        ShareParamUtils.clear("CRASH")
        assertEquals("", ShareParamUtils.getString("name"))
        assertEquals(0, ShareParamUtils.getInt("CRASH"))
    }
}
