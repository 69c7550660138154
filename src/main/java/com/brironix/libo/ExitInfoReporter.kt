/*
 * Gathers evidence of how the app's process last ended, for a caller to report.
 * installUncaughtHandler() chains onto the default uncaught-exception handler and saves each Java
 * crash in one file in filesDir. collect() later reads and deletes that file. On Android 11+ it
 * also adds the system's exit records newer than sinceMs, filtered by worthReporting(). Every
 * event is a map whose "kind" is java_crash or exit, and traces from both sources are capped at
 * MAX_TRACE_CHARS.
 */
package com.brironix.libo

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File

/**
 * 进程离场取证:
 * - Java 崩溃: [installUncaughtHandler] 覆写默认处理器, 把栈写到固定文件再交给
 *   原处理器, 下次 [collect] 时读出并删除.
 * - Android 11+: 从 ActivityManager.getHistoricalProcessExitReasons 取回历史离场记录
 *   (ANR 附带 trace).
 */
object ExitInfoReporter {
    private const val CRASH_FILE = "zhongdao_native_crash.txt"

    // 单条记录写入/读取的字符上限.
    private const val MAX_TRACE_CHARS = 24_000

    // ANR trace 在 "main" 线程段之前最多保留的头部行数.
    private const val ANR_HEADER_LINES = 30

    // 避免重复包装默认处理器.
    @Volatile private var handlerInstalled = false

    fun installUncaughtHandler(context: Context) {
        // Only the first call installs, so repeated calls don't wrap this handler in another copy
        // of itself.
        if (handlerInstalled) return
        handlerInstalled = true
        val crashFile = File(context.applicationContext.filesDir, CRASH_FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // The layout written here (millis, newline, thread name, newline, stack) is what
                // takeJavaCrash() splits apart; write failures are swallowed so the error still
                // reaches the previous handler.
                crashFile.writeText(
                    (
                        "${System.currentTimeMillis()}\n" +
                            "${thread.name}\n" +
                            Log.getStackTraceString(error)
                        ).take(MAX_TRACE_CHARS),
                )
            } catch (t: Throwable) {
            }
            // Passing the error on keeps the previous handler's normal crash handling; if there
            // was no previous handler, nothing further runs.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * 收集上次遗留的 Java 崩溃与 [sinceMs] 之后的离场记录; 没有时返回空列表.
     */
    fun collect(context: Context, sinceMs: Long): List<Map<String, Any?>> {
        val events = ArrayList<Map<String, Any?>>()
        // The saved Java crash, if any, comes first in the list, followed by system exit records.
        takeJavaCrash(context)?.let(events::add)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            events.addAll(historicalExits(context, sinceMs))
        }
        return events
    }

    private fun takeJavaCrash(context: Context): Map<String, Any?>? {
        val crashFile = File(context.filesDir, CRASH_FILE)
        if (!crashFile.exists()) return null
        return try {
            val text = crashFile.readText()
            // Example: text "12345\nmain\nat a.b()" gives timestamp 12345, thread "main" and trace
            // "at a.b()"; a first line that isn't a number gives timestamp 0.
            val firstLine = text.substringBefore('\n')
            val secondLine = text.substringAfter('\n', "")
            mapOf(
                "kind" to "java_crash",
                "timestamp" to (firstLine.trim().toLongOrNull() ?: 0L),
                "thread" to secondLine.substringBefore('\n'),
                "trace" to secondLine.substringAfter('\n', ""),
            )
        } catch (t: Throwable) {
            // 文件损坏也一次性消费掉, 免得每次启动反复尝试.
            null
        } finally {
            // Deleting in finally means each saved crash is returned at most once, whether parsing
            // succeeded or threw.
            crashFile.delete()
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun historicalExits(context: Context, sinceMs: Long): List<Map<String, Any?>> {
        val activityManager =
            context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        val exits = try {
            // packageName=null 取本应用, pid=0 不按进程过滤, 最多 16 条.
            activityManager.getHistoricalProcessExitReasons(null, 0, 16)
        } catch (t: Throwable) {
            // A failure in the system call yields no exit records instead of making collect()
            // throw.
            return emptyList()
        }
        // The timestamp filter is strict, so a record stamped exactly sinceMs is skipped; pss and
        // rss are in kilobytes, hence the key names.
        return exits
            .filter { it.timestamp > sinceMs && it.worthReporting() }
            .map { info ->
                mapOf(
                    "kind" to "exit",
                    "timestamp" to info.timestamp,
                    "reason" to reasonName(info.reason),
                    "status" to info.status,
                    "importance" to info.importance,
                    "pssKb" to info.pss,
                    "rssKb" to info.rss,
                    "processName" to info.processName,
                    "description" to (info.description ?: ""),
                    "trace" to anrTrace(info),
                )
            }
    }

    /**
     * 只上报有排查价值的离场: 崩溃/ANR/初始化失败/资源超限一律上报;
     * 未知/被信号杀/低内存/其它只在进程当时可见 (importance <= VISIBLE) 时上报.
     */
    private fun ApplicationExitInfo.worthReporting(): Boolean = when (reason) {
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        -> true

        // Smaller importance values mean more important, so the <= check keeps only processes that
        // were foreground or visible.
        ApplicationExitInfo.REASON_UNKNOWN,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_OTHER,
        -> importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

        else -> false
    }

    /** ANR 专属: 读系统 trace, 保留前 [ANR_HEADER_LINES] 行与 "main" 线程段 (到空行为止) */
    private fun anrTrace(info: ApplicationExitInfo): String {
        // Only ANR records get a trace; every other reason gets an empty string.
        if (info.reason != ApplicationExitInfo.REASON_ANR) return ""
        return try {
            val stream = info.traceInputStream ?: return ""
            stream.bufferedReader().use { reader ->
                val out = StringBuilder()
                var line: String?
                var total = 0
                var sawThread = false
                while (reader.readLine().also { line = it } != null) {
                    total++
                    if (line!!.startsWith("\"main\"")) {
                        out.append("...\n")
                        sawThread = true
                    } else if (sawThread && line!!.isBlank()) {
                        break
                    }
                    if (total <= ANR_HEADER_LINES || sawThread) {
                        out.append(line).append('\n')
                    }
                    // Reading stops once the cap is reached; take() then cuts the last appended
                    // line so the result is at most MAX_TRACE_CHARS.
                    if (out.length >= MAX_TRACE_CHARS) break
                }
                out.toString().take(MAX_TRACE_CHARS)
            }
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * REASON_UNKNOWN is not listed, so it comes out as "unknown" along with any other unmatched
     * code.
     */
    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        else -> "unknown"
    }
}
