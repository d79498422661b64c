// Stand-in for WebView's renderer, which Robolectric doesn't have: once HTML is loaded, the page is
// reported finished to the WebViewClient on the main looper, and the print adapter writes the loaded
// document out as it is (no layout, no PDF engine). The rest is Robolectric's own ShadowWebView.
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
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
  @RealObject private WebView webView;

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    String url = historyUrl != null ? historyUrl : "about:blank";
    new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(webView, url));
  }

  @Implementation
  protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
    byte[] document = getLastLoadDataWithBaseURL().data.getBytes(StandardCharsets.UTF_8);
    return new PrintDocumentAdapter() {
      @Override
      public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
          LayoutResultCallback callback, Bundle extras) {
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
      }

      @Override
      public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
          WriteResultCallback callback) {
        try {
          new FileOutputStream(destination.getFileDescriptor()).write(document);
          // The requested page ranges and the cancellation signal are ignored, and all pages are
          // always reported as written, whereas WebView's own adapter writes only the pages asked
          // for and stops when cancelled.
          callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        } catch (IOException e) {
          callback.onWriteFailed(e.getMessage());
        }
      }
    };
  }
}
