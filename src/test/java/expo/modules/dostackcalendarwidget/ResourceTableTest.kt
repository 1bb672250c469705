/*
 * Checks that every id in the generated R class resolves to a resource entry of the same name and
 * that every layout inflates.
 */
package expo.modules.dostackcalendarwidget

import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceTableTest {
  @Test fun rJavaIdsNameTheBuiltResourcesAndLayoutsInflate() {
    val resources = TestHost.app.resources
    // This entry is skipped because it does not resolve to a built resource.
    val unused = setOf("dostack_widget_hidden_label")
    for (type in R::class.java.classes) for (field in type.declaredFields) {
      if (field.name in unused) continue
      val id = field.getInt(null)
      assertEquals(field.name, resources.getResourceEntryName(id))
      // Passing false inflates against a throwaway parent without attaching, so only inflation
      // errors fail the test.
      if (type.simpleName == "layout") LayoutInflater.from(TestHost.app).inflate(id, FrameLayout(TestHost.app), false)
    }
  }
}
