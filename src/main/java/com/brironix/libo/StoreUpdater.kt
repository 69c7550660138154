/*
 * Queries Google Play's update state through a lazily created AppUpdateManager and hands the
 * result to callbacks as plain maps or booleans. check only reports availability, while start
 * launches an immediate update flow or falls back to the store listing. resumeIfInProgress
 * relaunches the flow only after this instance has started one, as recorded in immediateStarted.
 * Failures become null, false or a listing attempt instead of thrown exceptions.
 */
package com.brironix.libo

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Wraps the Google Play In-App Updates API: checks for updates, starts an
 * immediate update or opens the store listing, and reports the install source.
 */
class StoreUpdater(private val context: Context) {
  // Created on first use.
  private val manager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(context) }
  /**
   * Set only when launchImmediate succeeds, so a new instance never relaunches a flow it did not
   * start.
   */
  private var immediateStarted = false

  /**
   * Where this build came from: "installer" is the installing package name (or null),
   * "canInstallPackages" tells whether the app declares REQUEST_INSTALL_PACKAGES.
   */
  fun installSource(): Map<String, Any?> {
    val installer: String? = try {
      // Android 11 (API 30) and later use getInstallSourceInfo; older versions fall back to the
      // deprecated getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
      }
    } catch (_: Exception) {
      null
    }

    // Reads the app's own declared permissions from its PackageInfo.
    val canInstall: Boolean = try {
      val pm = context.packageManager
      val pkgName = context.packageName
      // Android 13 (API 33) and later need the PackageInfoFlags overload, because the int-flag
      // overload is deprecated there.
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(pkgName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS)
      }
      // requestedPermissions is null when the app declares no permissions, and the == true
      // comparison turns that into false.
      packageInfo.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
    } catch (_: Exception) {
      false
    }

    return mapOf("installer" to installer, "canInstallPackages" to canInstall)
  }

  /**
   * The callback gets null both when the lookup fails asynchronously and when it throws
   * synchronously.
   */
  fun check(callback: (Map<String, Any?>?) -> Unit) {
    try {
      manager.appUpdateInfo
        .addOnSuccessListener { info ->
          callback(
            mapOf(
              "available" to isAvailable(info),
              "versionCode" to info.availableVersionCode(),
              "immediateAllowed" to info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            )
          )
        }
        .addOnFailureListener {
          callback(null)
        }
    } catch (_: Exception) {
      callback(null)
    }
  }

  /**
   * The callback receives true once some screen opened: the update flow, the market app or the web
   * page. For example, an available update that disallows IMMEDIATE goes straight to the listing.
   */
  fun start(activity: Activity, callback: (Boolean) -> Unit) {
    try {
      manager.appUpdateInfo
        .addOnSuccessListener { info ->
          if (!isAvailable(info)) {
            callback(openListing(activity))
          } else if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // If the flow cannot start, the listing is tried instead, so the result still says
            // whether anything opened.
            callback(launchImmediate(info, activity) || openListing(activity))
          } else {
            // Immediate updates aren't allowed; send the user to the listing.
            callback(openListing(activity))
          }
        }
        .addOnFailureListener {
          callback(openListing(activity))
        }
    } catch (_: Exception) {
      callback(openListing(activity))
    }
  }

  /** Resumes an interrupted immediate-mode update. */
  fun resumeIfInProgress(activity: Activity) {
    if (!immediateStarted) return
    try {
      // Only the in-progress state relaunches the flow; a plain UPDATE_AVAILABLE is left to start.
      manager.appUpdateInfo.addOnSuccessListener { info ->
        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
          launchImmediate(info, activity)
        }
      }
    } catch (_: Exception) {
      // Ignored.
    }
  }

  private fun isAvailable(info: AppUpdateInfo): Boolean {
    val availability = info.updateAvailability()
    // An update already in progress counts as available, so start resumes it through the immediate
    // flow instead of opening the listing.
    return availability == UpdateAvailability.UPDATE_AVAILABLE ||
      availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
  }

  private fun launchImmediate(info: AppUpdateInfo, activity: Activity): Boolean {
    return try {
      val initiated = manager.startUpdateFlowForResult(
        info,
        activity,
        AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
        REQUEST_CODE
      )
      if (initiated) immediateStarted = true
      initiated
    } catch (_: Exception) {
      false
    }
  }

  /** Opens the Play Store listing, falling back to the web details URL. */
  private fun openListing(activity: Activity): Boolean {
    val pkg = context.packageName
    // The market URI pinned to the Play Store app is tried first; the https URL lets a browser
    // handle it when the store is missing.
    val candidates = listOf(
      Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).setPackage(PLAY_STORE_PACKAGE),
      Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
    )
    for (intent in candidates) {
      try {
        activity.startActivity(intent)
        return true
      } catch (_: ActivityNotFoundException) {
        continue
      }
    }
    // Returns false only when neither intent found an activity; other exceptions from
    // startActivity are not caught here.
    return false
  }

  private companion object {
    const val PLAY_STORE_PACKAGE = "com.android.vending"
    /**
     * Tags the immediate update flow so that the activity can tell its result apart.
     */
    const val REQUEST_CODE = 23809
  }
}
