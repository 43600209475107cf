package io.renbeza.client.meta.dispatch

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.BuildConfig
import io.renbeza.client.ClientStickiness
import io.renbeza.client.Descriptor
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.util.AppContext
import io.renbeza.client.meta.util.Version
import io.renbeza.client.withOptionsOf
import java.lang.ref.WeakReference

/**
 * The integrator as a manager keeps it: a copy with its own secret.
 */
internal fun integratorOf(integrator: Integrator): Integrator = integrator.copy(secret = integrator.secret.copyOf())

/**
 * The environment as the client resolves it for the application; null stays null.
 */
internal fun environmentOf(environment: IntegratorEnvironment?, application: Application?): IntegratorEnvironment? =
    environment?.let { resolveIntegratorEnvironment(it, application) }

/**
 * The application context of the client.
 */
internal fun contextOf(client: RenbezaClient): Context = client.clientOptions.application

/**
 * The app id of the app of the given context: its package name.
 */
internal fun appContextOf(context: Context): String = context.applicationContext.packageName

/**
 * This SDK and the POS app using it, as sent to the payment app.
 */
internal class ClientDescriptor(
    private val application: Application,
    val merchant: String,
    override val appId: String?,
) : Descriptor, StatsOutput {

    /**
     * Read once, at construction. If the package is missing, this is null: appVersion is then null
     * and versionCode is 0.
     */
    private val packageInfo = try {
        application.packageManager.getPackageInfo(application.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    val version: Version get() = AppContext.version

    fun version(): Version = version

    val sdkName: String get() = BuildConfig.SDK_NAME

    override val sdkVersion: String get() = version.toString()

    val buildTime: Long get() = BuildConfig.BUILD_TIME

    val isRelease: Boolean get() = !BuildConfig.DEBUG

    val packageName: String get() = application.packageName

    val appPackage: String get() = packageName

    val appName: String get() = application.applicationInfo.loadLabel(application.packageManager).toString()

    val appVersion: String? get() = packageInfo?.versionName

    /**
     * longVersionCode exists from API 28 on. Older devices only have the int versionCode, which is
     * widened here.
     */
    @Suppress("DEPRECATION")
    val versionCode: Long get() = packageInfo?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong() } ?: 0L

    val buildCode: String get() = versionCode.toString()

    /** The app's signature is not read by the client. */
    val signature: String? get() = null

    fun apiLevel(): Int = Build.VERSION.SDK_INT

    fun targetApi(): Int = application.applicationInfo.targetSdkVersion

    fun minApi(): Int = application.applicationInfo.minSdkVersion

    fun displayName(): String = appName

    /**
     * These names are the keys of the JSON, CSV and bundle output. Renaming one changes what
     * readers of those outputs get.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder.append("sdkName", sdkName)
            .append("sdkVersion", sdkVersion)
            .append("appId", appId)
            .append("appName", appName)
            .append("appVersion", appVersion)
            .append("versionCode", versionCode)
            .append("packageName", packageName)
            .append("apiLevel", apiLevel())
            .append("targetApi", targetApi())

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        outputOf(this, type, alternate, index, logLevel, tag)

    override fun toString(): String = "$sdkName $sdkVersion: $packageName $appVersion ($appId)"
}

/**
 * The connected payment app as it describes itself.
 */
internal class ActionDescriptor(
    val version: Version,
    val acquirer: String?,
    val sdkName: String,
    override val sdkVersion: String,
    val build: Int,
    val buildTime: String?,
    val packageName: String?,
    override val appId: String?,
    val appName: String,
    val appVersion: String,
    val targetApp: RenbezaTargetApp,
) : Descriptor, StatsOutput {

    val app: String get() = "$appName $appVersion"

    val versionInfo: String get() = "$version ($build)"

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder.append("app", app)
            .append("version", version.toString())
            .append("build", build)
            .append("buildTime", buildTime)
            .append("acquirer", acquirer)
            .append("sdkName", sdkName)
            .append("sdkVersion", sdkVersion)
            .append("packageName", packageName)
            .append("appId", appId)
            .append("targetApp", targetApp, alternate = alternate)

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        outputOf(this, type, alternate, index, logLevel, tag)

    override fun equals(other: Any?): Boolean = other is ActionDescriptor && version == other.version && build == other.build &&
        appName == other.appName && appVersion == other.appVersion && packageName == other.packageName && targetApp == other.targetApp

    /**
     * targetApp is compared in equals but not hashed. The hashed fields are a subset of the
     * compared ones, so equal descriptors still hash alike.
     */
    override fun hashCode(): Int = java.util.Objects.hash(version, build, appName, appVersion, packageName)

    override fun toString(): String = "$app: $sdkName $versionInfo -> $targetApp"
}

/**
 * The output of a [StatsOutput] of one of the builder types (JSON, CSV, bundle); the other types get its text.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> outputOf(output: StatsOutput, type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
    when (OutputUtil.delegate(type)) {
        OutputTypes.JSON -> output.buildOutput(JsonWriter(type as OutputType<String>), alternate, index).build()
        // Parses the JSON text built with the same options, so the two forms carry the same
        // fields.
        OutputTypes.JSON_OBJECT -> toJsonObject(outputOf(output, OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag))
        OutputTypes.CSV -> output.buildOutput(CsvOutput(type as OutputType<String>, index), alternate, index).build()
        OutputTypes.BUNDLE -> output.buildOutput(BundleOutput(type as OutputType<PersistableBundle>), alternate, index).build()
        else -> output.toString()
    } as T

/**
 * Whether the client's app is resumed, and its resumed activity, from the activity lifecycle of its application.
 * As a [ResultDescriber] it holds the observers of processed records, told (sticky, identifiable, resume = false)
 * each time an activity of the app resumes until one answers true, and (sticky, identifiable, resume = true) when
 * removed with emit.
 */
internal class ResumeTracker(private val client: RenbezaClient) : Application.ActivityLifecycleCallbacks, ResultDescriber {

    /**
     * Copy-on-write, so an observer can be removed while onActivityResumed iterates the set, and
     * other threads can add or remove meanwhile.
     */
    private val observers = java.util.concurrent.CopyOnWriteArraySet<(Boolean, Boolean, Boolean) -> Boolean>()

    private val sticky: Boolean get() = client.clientOptions.stickiness != ClientStickiness.NONE

    private val application = client.clientOptions.application

    /** Null until an activity of the app is seen resumed or paused. */
    @Volatile
    var resumed: Boolean? = null
        private set

    /**
     * Weak, so the tracker does not keep a finished activity alive.
     */
    @Volatile
    private var activity: WeakReference<Activity>? = null

    /**
     * Registers with the application in the constructor. Until dispose unregisters it, the
     * application keeps this tracker and its client reachable.
     */
    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun activity(): Activity? = activity?.get()

    fun currentActivity(): ComponentName? = activity()?.componentName

    /** "R" while an activity of the app is resumed, "B" once it is in the background, "U" before either is seen. */
    fun currentState(): String = when (resumed) {
        true -> "R"
        false -> "B"
        null -> "U"
    }

    fun dispose() {
        application.unregisterActivityLifecycleCallbacks(this)
        activity = null
        observers.clear()
    }

    override fun add(observer: (Boolean, Boolean, Boolean) -> Boolean): Boolean = observers.add(observer)

    override fun remove(observer: (Boolean, Boolean, Boolean) -> Boolean, emit: Boolean) {
        // Only an observer that was still registered gets the final call. One already dropped for
        // answering true is not called again.
        if (observers.remove(observer) && emit) observer(sticky, true, true)
    }

    /**
     * Every resumed activity of the app replaces the tracked one. Observers that answer false are
     * asked again on the next resume.
     */
    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
        resumed = true
        observers.forEach { if (it(sticky, true, false)) observers.remove(it) }
    }

    /**
     * Only a pause of the tracked activity moves the state to background. A pause of any other
     * activity leaves the state as it is.
     */
    override fun onActivityPaused(activity: Activity) {
        if (activity() === activity) resumed = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) {}

    /**
     * Clears only the reference. resumed keeps its last value after the tracked activity is
     * destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (activity() === activity) this.activity = null
    }

    override fun toString(): String = "ResumeTracker{$resumed, ${activity()}}"
}
