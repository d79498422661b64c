/*
 * Prints a report HTML string from JavaScript by rendering it in an off-screen WebView, with
 * scripts off and only about, data, blob or scheme-less requests served, and then handing the
 * WebView's print adapter to the system PrintManager with A4 size and fixed margins. printHtml
 * moves to the UI thread and turns the single outcome into a promise. startPrint shares a settled
 * flag and one main-looper Handler across the load timeout, the page-error callback and the
 * page-finished callback, so only the first outcome reports. Once printing starts, awaitJob polls
 * the PrintJob until it reaches a terminal state or the poll limit.
 */
package com.seltatro.printing

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.seltatro.specs.NativeHeadachePrinterSpec
import org.json.JSONObject
import java.io.ByteArrayInputStream

/**
 * 头痛日记 · 报告打印（Android）
 *
 * 把报告 HTML 加载进隐藏 WebView，用系统打印框架生成 A4 PDF 再交打印。
 * 1) WebView 注入报告 HTML；
 * 2) 页面加载完成后取 WebView.createPrintDocumentAdapter(name)；
 * 3) 用 PrintManager.print 弹出系统打印界面；
 * 4) 任务结束（完成 / 取消 / 失败 / 超时）后把状态交还 JS。
 */
@ReactModule(name = HeadachePrinterModule.MODULE_NAME)
class HeadachePrinterModule(reactContext: ReactApplicationContext) :
    NativeHeadachePrinterSpec(reactContext) {

    /**
     * Resolves with a JSON string such as {"status":"completed"}, where the status is completed,
     * cancelled, failed or timeout. An error from startPrint's callback and an exception thrown
     * synchronously both reject with the same code, with a generic message when the throwable has
     * none.
     */
    override fun printHtml(html: String, jobName: String, promise: Promise) {
        // WebView creation and its callbacks belong on the main thread, so all work runs there
        // whatever thread JS called from.
        UiThreadUtil.runOnUiThread {
            try {
                startPrint(html, jobName) { status, error ->
                    if (error != null) {
                        promise.reject(ERROR_CODE, error.message ?: "打开打印失败", error)
                    } else {
                        promise.resolve(JSONObject().put("status", status).toString())
                    }
                }
            } catch (e: Exception) {
                promise.reject(ERROR_CODE, e.message ?: "打开打印失败", e)
            }
        }
    }

    /** 在隐藏 WebView 中加载 [html]，加载完成后交系统打印，结果经 [done] 回调一次。 */
    private fun startPrint(html: String, jobName: String, done: (String, Throwable?) -> Unit) {
        val ctx = reactApplicationContext
        val manager = resolvePrintManager(ctx)
        // With no print service the callback gets an error as well as a status, so the promise
        // rejects rather than resolving with failed.
        if (manager == null) {
            done("failed", IllegalStateException("系统没有可用的打印服务，无法生成 PDF。请改用「导出长图」。"))
            return
        }

        // The report must render as static HTML, because scripts are disabled here.
        val webView = WebView(ctx).apply {
            // 关掉脚本。
            settings.javaScriptEnabled = false
        }

        val handler = Handler(Looper.getMainLooper())
        // Touched only from main-thread callbacks, so a plain local is enough; every done call
        // after this point checks it first, so a timeout, an error and a finished job cannot all
        // report.
        var settled = false
        // Exceptions from destroy are swallowed so cleanup never stops the done callback that
        // follows it.
        fun release() {
            try {
                webView.destroy()
            } catch (_: Exception) {
            }
        }
        // 加载超时：页面迟迟未加载完成时释放 WebView，并标记已结束。
        handler.postDelayed({
            if (settled) return@postDelayed
            settled = true
            release()
            done("timeout", null)
        }, LOAD_TIMEOUT_MS)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // 页面布局就绪后再取 adapter。
                val attrs = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(
                        PrintAttributes.Margins(
                            MARGIN_MILS, MARGIN_MILS, MARGIN_MILS, MARGIN_MILS
                        )
                    )
                    .build()

                // The adapter is taken here so it prints the loaded layout; jobName names both the
                // printed document and the system job.
                val adapter = view.createPrintDocumentAdapter(jobName)
                val job: PrintJob
                try {
                    // If print throws, the request ends as failed; the settled check covers a load
                    // timeout that already reported.
                    job = manager.print(jobName, adapter, attrs)
                } catch (e: Exception) {
                    if (settled) return
                    settled = true
                    // The handler is created for this one request, so clearing it with null
                    // removes just the pending load timeout.
                    handler.removeCallbacksAndMessages(null)
                    release()
                    done("failed", e)
                    return
                }

                // 页面已加载完成，撤掉加载超时，之后由任务轮询负责超时。
                handler.removeCallbacksAndMessages(null)

                // 轮询 PrintJob 真实状态，直到终态（完成 / 取消 / 失败）或超时。
                awaitJob(job, handler, ::release) { status ->
                    if (settled) return@awaitJob
                    settled = true
                    // Drops any poll tick still queued on this request's handler.
                    handler.removeCallbacksAndMessages(null)
                    done(status, null)
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // 主文档加载出错时确定性结束，别干等 30s 超时。
                if (!request.isForMainFrame || settled) return
                settled = true
                handler.removeCallbacksAndMessages(null)
                release()
                // The WebView's own error description is embedded so JS can show why loading
                // failed.
                done("failed", IllegalStateException("报告页面加载失败：${error.description}"))
            }

            // 只放行 about/data/blob 及无 scheme 的请求，其余（http/https 等）一律返回空响应。
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val scheme = request.url.scheme?.lowercase()
                // Returning null lets the WebView load the request itself; any other scheme gets
                // an empty text/plain body, so an https image in the report, for example, shows
                // nothing and no network request is made.
                return if (scheme == null || scheme == "blob" || scheme == "data" || scheme == "about") {
                    null
                } else {
                    WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        ByteArrayInputStream(ByteArray(0))
                    )
                }
            }
        }

        // baseUrl 用 null：报告不依赖外链资源。
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * 轮询 [job] 的真实状态直到终态或超时。
     * [release] 在终态或超时时、回调 [done] 之前调用，用于销毁 WebView。
     */
    internal fun awaitJob(
        job: PrintJob,
        handler: Handler,
        release: () -> Unit,
        done: (String) -> Unit
    ) {
        // Counts polls that found no terminal state.
        var attempts = 0
        val tick = object : Runnable {
            override fun run() {
                // Completed is checked before cancelled and failed, so if several flags are true
                // the reported status follows this order.
                val status = when {
                    job.isCompleted -> "completed"
                    job.isCancelled -> "cancelled"
                    job.isFailed -> "failed"
                    else -> null
                }
                if (status != null) {
                    // release runs before done, so the WebView is already destroyed when the
                    // caller reports.
                    release()
                    done(status)
                    return
                }
                attempts += 1
                if (attempts >= JOB_POLL_LIMIT) {
                    // 到上限仍未终态就记 timeout 并释放 WebView。
                    release()
                    done("timeout")
                } else {
                    handler.postDelayed(this, JOB_POLL_MS)
                }
            }
        }
        // The first check runs on a later loop pass rather than inline, and each further check
        // goes on the same handler, so startPrint's removeCallbacksAndMessages on that handler
        // cancels any tick still queued.
        handler.post(tick)
    }

    /**
     * 取 PrintManager：优先用当前 Activity 的，拿不到再用 appContext 的。
     */
    private fun resolvePrintManager(ctx: ReactApplicationContext): PrintManager? {
        // as? turns a missing or mistyped service into null instead of throwing, so the fallback
        // and then startPrint's failed path handle it.
        return ctx.currentActivity?.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: ctx.getSystemService(Context.PRINT_SERVICE) as? PrintManager
    }

    companion object {
        const val MODULE_NAME = "HeadachePrinter"

        // A4 四边各约 14mm（1mil = 0.001 英寸；1 英寸 = 25.4mm）
        private const val MARGIN_MILS = 551
        // 加载超时 30 秒。
        private const val LOAD_TIMEOUT_MS = 30_000L
        // 任务状态轮询：每 500ms 查一次，最多 600 次（约 5 分钟），到上限返回 timeout。
        private const val JOB_POLL_MS = 500L
        private const val JOB_POLL_LIMIT = 600

        /**
         * The only rejection code printHtml uses.
         */
        private const val ERROR_CODE = "E_PDF_FAILED"
    }
}
