/*
 * Shortcuts for reading package data and resources from a Context or an AppContext, each
 * AppContext member delegating to its Application.
 */
package io.renbeza.client.meta.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getPackageInfo(flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()));
    } else {
        packageManager.getPackageInfo(packageName, flags);
    }

@Throws(PackageManager.NameNotFoundException::class)
fun AppContext.getPackageInfo(flags: Int = 0): PackageInfo =
    application.getPackageInfo(flags)

val AppContext.applicationInfo: ApplicationInfo get() =
    application.applicationInfo

fun Resources.getString(id: Int, vararg args: Any): String =
    getString(id, *args)

val AppContext.packageManager: PackageManager get() =
    application.packageManager

val AppContext.packageName: String get() =
    application.packageName

val AppContext.resources: Resources get() =
    application.resources
