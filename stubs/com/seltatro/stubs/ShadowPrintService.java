// Stand-in for the device's print service and spooler, which Robolectric doesn't have: PrintManager.print
// takes the job with its name and attributes, drives the adapter through layout and write into a spool
// file on the main looper, and reports the job's state through the PrintJob that it returns: completed
// when the write succeeded, failed when it did not.
package com.seltatro.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintService {
  /** A job the service took, and the file its document was spooled to. */
  public static final class Job {
    public final PrintJobInfo info = new PrintJobInfo();
    public final File file;

    Job(File file) {
      this.file = file;
    }
  }

  @RealObject private PrintManager printManager;
  public final List<Job> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
    Job job = new Job(File.createTempFile("print", ".spool", RuntimeEnvironment.getApplication().getCacheDir()));
    job.info.setId(new PrintJobId());
    job.info.setLabel(printJobName);
    job.info.setAttributes(attributes);
    job.info.setState(PrintJobInfo.STATE_QUEUED);
    jobs.add(job);
    new Handler(Looper.getMainLooper()).post(() -> spool(job, adapter));
    return ReflectionHelpers.callConstructor(PrintJob.class,
        ClassParameter.from(PrintJobInfo.class, job.info), ClassParameter.from(PrintManager.class, printManager));
  }

  @Implementation
  protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
    for (Job job : jobs) {
      if (job.info.getId().equals(printJobId)) {
        return job.info;
      }
    }
    return null;
  }

  private void spool(Job job, PrintDocumentAdapter adapter) {
    adapter.onStart();
    job.info.setState(PrintJobInfo.STATE_STARTED);
    // Layout runs once, with null old attributes, and write always asks for all pages; the real
    // spooler lays out again as the user changes options.
    adapter.onLayout(null, job.info.getAttributes(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        write(job, adapter);
      }

      @Override
      public void onLayoutFailed(CharSequence error) {
        finish(job, adapter, PrintJobInfo.STATE_FAILED);
      }
    }, new Bundle());
  }

  private void write(Job job, PrintDocumentAdapter adapter) {
    ParcelFileDescriptor destination;
    try {
      destination = ParcelFileDescriptor.open(job.file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
    } catch (IOException e) {
      finish(job, adapter, PrintJobInfo.STATE_FAILED);
      return;
    }
    adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
      @Override
      public void onWriteFinished(PageRange[] pages) {
        finish(job, adapter, closed(destination) ? PrintJobInfo.STATE_COMPLETED : PrintJobInfo.STATE_FAILED);
      }

      @Override
      public void onWriteFailed(CharSequence error) {
        closed(destination);
        finish(job, adapter, PrintJobInfo.STATE_FAILED);
      }
    });
  }

  private static boolean closed(ParcelFileDescriptor destination) {
    try {
      destination.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static void finish(Job job, PrintDocumentAdapter adapter, int state) {
    job.info.setState(state);
    adapter.onFinish();
  }
}
