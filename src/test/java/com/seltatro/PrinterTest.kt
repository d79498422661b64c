/*
 * Checks that HeadachePrinter hands the HTML report to PrintManager as one A4 job labelled with
 * the title, and resolves with completed. ShadowPrintService records the job and spools the
 * written document to a file, whose text must equal the HTML passed in.
 */
package com.seltatro

import android.content.Context
import android.print.PrintAttributes
import com.seltatro.specs.NativeHeadachePrinterSpec
import com.seltatro.stubs.ShadowPrintService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
  @Test
  fun printsTheReportAsAnA4Job() {
    Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
      val html = "<html><body><h1>头痛报告</h1><p>本月 3 次</p></body></html>"
      val promise = RecordingPromise()
      module<NativeHeadachePrinterSpec>("HeadachePrinter").printHtml(html, "头痛报告", promise)
      // await runs the main looper, where ShadowPrintService does layout and write; only after
      // that can the job reach completed.
      assertEquals("{\"status\":\"completed\"}", promise.await().value)

      val service = Shadow.extract<ShadowPrintService>(controller.get().getSystemService(Context.PRINT_SERVICE))
      val job = service.jobs.single()
      assertEquals("头痛报告", job.info.label)
      assertEquals(PrintAttributes.MediaSize.ISO_A4, job.info.attributes.mediaSize)
      assertEquals(PrintAttributes.Margins(551, 551, 551, 551), job.info.attributes.minMargins)
      assertEquals(html, job.file.readText())
    }
  }
}
