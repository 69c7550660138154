/*
 * Downloads an APK with the system DownloadManager and hands the finished file to the package
 * installer. start() keeps each URL's download id in a private preferences file. It reuses a
 * pending, running, paused, or completed task for the same URL, but only reuses a completed one if
 * its file still exists. Otherwise it removes every earlier task and APK before enqueuing a new
 * one. Callers poll query() with the returned id for status and byte counts, then pass the same id
 * to install() once the status is successful.
 */
package com.brironix.libo

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

/**
 * 应用内更新: 用 DownloadManager 把 APK 下载到 getExternalFilesDir(Downloads),
 * 下完后经 FileProvider 调起系统安装.
 * prefs 里存的是 url -> downloadId, 同 URL 的进行中/已完成任务直接复用.
 */
class ApkUpdater(
    private val context: Context,
    private val fileProviderAuthority: String,
) {
    private val downloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val prefs =
        context.getSharedPreferences("zhongdao_apk_update", Context.MODE_PRIVATE)

    /** 开始 (或接续同 URL 的) 下载, 返回 downloadId */
    fun start(url: String, fileName: String): Long {
        // 已有同 URL 任务: 进行中 (含暂停/已完成) 直接复用这个 id (进度由 [query] 取).
        val existingId = prefs.getLong(url, -1L)
        // A stored id whose query() returns null or "failed", or that succeeded but whose file is
        // missing, falls through to a fresh download below.
        if (existingId >= 0) {
            when (query(existingId)?.get("status")) {
                "pending", "running", "paused" -> return existingId
                "successful" -> if (fileOf(existingId)?.exists() == true) return existingId
                else -> Unit // 失败/缺文件: 走下面重下
            }
        }
        // 新下载前清掉所有旧任务与旧 APK 文件.
        for (staleId in prefs.all.values) {
            // Every stored value was written by putLong, so each Long is an earlier download id;
            // removing it drops that task before the preferences are cleared.
            if (staleId is Long) downloadManager.remove(staleId)
        }
        prefs.edit().clear().apply()
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("external files dir unavailable")
        // Deleting every .apk in the app's Downloads folder leaves only the new download there,
        // whatever names earlier downloads used.
        dir.listFiles()?.filter { it.name.endsWith(".apk") }?.forEach { it.delete() }
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(APK_MIME)
            .setTitle(context.getString(R.string.app_name))
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            // 允许在计费网络与漫游下下载.
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )
        val id = downloadManager.enqueue(request)
        // After the clear above this is the only entry, so a later start() with the same URL finds
        // it and reuses the task.
        prefs.edit().putLong(url, id).apply()
        return id
    }

    /** 进度快照 (状态与字节数); 查不到返回 null */
    fun query(downloadId: Long): Map<String, Any>? {
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
            .use { cursor ->
                if (!cursor.moveToFirst()) return null
                // STATUS_FAILED and any other unlisted code map to "failed", which start() treats
                // as a reason to download again.
                val status = when (
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                ) {
                    DownloadManager.STATUS_SUCCESSFUL -> "successful"
                    DownloadManager.STATUS_PAUSED -> "paused"
                    DownloadManager.STATUS_PENDING -> "pending"
                    DownloadManager.STATUS_RUNNING -> "running"
                    else -> "failed"
                }
                return mapOf(
                    "status" to status,
                    "downloaded" to cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                        ),
                    ),
                    "total" to cursor.getLong(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                    ),
                )
            }
    }

    /**
     * Returns false when the id has no local file or no activity handles the install intent; true
     * only means the installer screen was launched.
     */
    fun install(downloadId: Long): Boolean {
        val file = fileOf(downloadId) ?: return false
        if (!file.exists()) return false
        // The file lives under getExternalFilesDir(Downloads), so the provider behind
        // fileProviderAuthority must expose that directory for getUriForFile to work.
        val uri = FileProvider.getUriForFile(context, fileProviderAuthority, file)
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, and
        // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Resolves a download id to its file through COLUMN_LOCAL_URI, a file URI whose path becomes
     * the File; gives null when the task is unknown or has no local URI.
     */
    private fun fileOf(downloadId: Long): File? {
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
            .use { cursor ->
                if (!cursor.moveToFirst()) return null
                val uriString = cursor.getString(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI),
                ) ?: return null
                return Uri.parse(uriString).path?.let(::File)
            }
    }

    private companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
