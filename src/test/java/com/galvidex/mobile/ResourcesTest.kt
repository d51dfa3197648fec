/*
 * Reflects over the committed R classes for five resource kinds and checks that each int field
 * resolves to a resource of that type and entry name. The final count pins how many ids exist.
 */
package com.galvidex.mobile

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ids guard: every field of the committed R names a resource of that type and name. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyCommittedIdResolvesToItsTypeAndName() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        val kinds = listOf(R.drawable::class.java, R.mipmap::class.java, R.string::class.java, R.style::class.java, R.xml::class.java)
        var count = 0
        for (kind in kinds) for (field in kind.declaredFields) {
            // Only int fields are ids; any other field is skipped.
            if (field.type != Int::class.javaPrimitiveType) continue
            val id = field.getInt(null)
            // Style names use underscores in R where the resource name uses dots.
            val name = if (kind == R.style::class.java) field.name.replace('_', '.') else field.name
            assertEquals(field.name, kind.simpleName, res.getResourceTypeName(id))
            assertEquals(field.name, name, res.getResourceEntryName(id))
            count++
        }
        // The exact total means that adding or removing an id of these kinds fails here until the
        // number is updated.
        assertEquals(597, count)
    }
}
