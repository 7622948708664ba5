/*
 * Supplies the subject, body and config for an email feedback message. Each public getter first
 * emits the value held in memory. If nothing is held, it loads the value: a file from
 * AppResourcesManager is tried first, and the bundled raw resource is read when that file errors
 * or emits nothing. The loaded value is then stored in the matching field. The subject and body
 * templates are rendered with Mustache against placeholders that are rebuilt on every call, so
 * only the template text is cached and never the rendered output.
 */
package com.raltalor.purple.android.app.purple.feedback

import android.app.Application
import android.content.Context
import android.net.NetworkInfo
import android.os.Build
import com.samskivert.mustache.Mustache
import com.raltalor.purple.android.app.AppResourcesManager
import com.raltalor.purple.android.app.DeviceIdManager
import com.raltalor.purple.android.app.errors.ErrorReporter
import com.raltalor.purple.android.app.purple.DebugReportBuilder
import com.raltalor.purple.android.app.purple.PurpleResources
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.tracking.TrackingManager
import com.raltalor.purple.android.presenter.PresenterManager
import com.raltalor.purple.android.core.KioskContext
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.io.File

/**
 * Loads the email feedback config and generates its subject and body via mustache templates.
 */
class EmailFeedback(
    private val application: Application,
    private val appResourcesManager: AppResourcesManager,
    private val deviceIdManager: DeviceIdManager,
    private val kioskContext: KioskContext,
    private val presenterManager: PresenterManager,
    private val trackingManager: TrackingManager,
    private val errorReporter: ErrorReporter,
) {

    /**
     * Set only by loadEmailConfig's doOnNext and never cleared here, so after the first successful
     * load getEmailConfig stops reading files.
     */
    private var cachedEmailConfig: EmailConfig? = null

    /**
     * Holds the raw template text, not the rendered subject, because the placeholder values can
     * change between calls.
     */
    private var cachedEmailSubjectTemplate: String? = null

    private var cachedEmailBodyTemplate: String? = null

    // Prefers the app resource file and falls back to the bundled default
    private fun loadEmailConfig(): Observable<EmailConfig> {
        // The defer means nothing is read until subscription. concatWith subscribes to the bundled
        // default only after the file source completes, and take(1) disposes the chain after the
        // first item, so the default is read only when the file source completed empty.
        return Observable.defer {
            readConfigFile()
                .concatWith(readDefaultEmailConfig())
                .take(1)
        }.doOnNext {
            // Because take(1) sits upstream, only the winning value reaches this step and is
            // cached.
            cachedEmailConfig = it
        }
    }

    private fun loadEmailSubjectTemplate(): Observable<String> {
        return Observable.defer {
            readSubjectTemplateFile()
                .concatWith(readDefaultSubjectTemplate())
                .take(1)
        }.doOnNext {
            cachedEmailSubjectTemplate = it
        }
    }

    private fun loadEmailBodyTemplate(): Observable<String> {
        return Observable.defer {
            // Uses the same fallback pattern as the config, but a failure to read the body
            // template file is dropped silently rather than reported.
            readBodyTemplateFile().concatWith(readDefaultBodyTemplate())
                .take(1)
        }.doOnNext {
            cachedEmailBodyTemplate = it
        }
    }

    private fun readSubjectTemplateFile(): Observable<String> {
        // Any error from fetching or reading the file becomes an empty completion, which lets
        // loadEmailSubjectTemplate fall through to the bundled template.
        return appResourcesManager.getResourceFile(SUBJECT_TEMPLATE_FILE_NAME)
            .map(SubjectTemplateReader)
            .onErrorResumeNext(Observable.empty())
    }

    private fun readBodyTemplateFile(): Observable<String> {
        return appResourcesManager.getResourceFile(BODY_TEMPLATE_FILE_NAME)
            .map(BodyTemplateReader)
            .onErrorResumeNext(Observable.empty<String>())
    }

    /**
     * Failures while fetching, reading or parsing the file are reported as a FileReadError before
     * being swallowed. This is the only file reader that reports its failures.
     */
    private fun readConfigFile(): Observable<EmailConfig> = appResourcesManager.getResourceFile(CONFIG_FILE_NAME)
        .map(ConfigFileReader)
        .map(EmailConfigParser)
        .doOnError { errorReporter.report(ErrorReporter.FileReadError(CONFIG_FILE_NAME, it)) }
        .onErrorResumeNext(Observable.empty())

    private fun readDefaultBodyTemplate(): Observable<String> {
        return Observable.defer {
            // The use block closes the stream even if reading throws. Errors here are not caught,
            // so they reach the getEmailBody subscriber.
            val outputString =
                application.resources.openRawResource(PurpleResources.EMAIL_FEEDBACK_BODY_TEMPLATE).bufferedReader().use {
                    it.readText()
                }
            Observable.just(outputString)
        }
    }

    private fun readDefaultSubjectTemplate(): Observable<String> {
        return Observable.defer {
            val outputString =
                application.resources.openRawResource(PurpleResources.EMAIL_FEEDBACK_SUBJECT_TEMPLATE).bufferedReader().use {
                    it.readText()
                }
            Observable.just(outputString)
        }
    }

    private fun readDefaultEmailConfig(): Observable<EmailConfig> {
        return Observable.defer {
            val outputString = application.resources.openRawResource(
                PurpleResources.EMAIL_FEEDBACK_CONFIG
            ).bufferedReader().use {
                it.readText()
            }
            // Unlike readConfigFile, a parse error in the bundled config is not caught and
            // propagates to the subscriber.
            Observable.just(EmailConfig.parse(outputString))
        }
    }

    /**
     * For example, a typeName of "WIFI" with an empty subtypeName gives "WIFI " before trim and
     * "WIFI" after it. "UNKNOWN" is returned only when there is no active network.
     */
    private fun getConnectionType(): String {
        val connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return if (activeNetworkInfo == null) {
            "UNKNOWN"
        } else {
            "${activeNetworkInfo.typeName} ${activeNetworkInfo.subtypeName}".trim()
        }
    }

    /**
     * Rebuilt on every render, so the connection, device id and debug block reflect the moment of
     * rendering. Any template variable missing from this map renders as an empty string because of
     * the compiler settings in the getters.
     */
    private fun buildPlaceholders(): Map<String, CharSequence> {
        val sdkInt = Build.VERSION.SDK_INT.toString()
        val resources = application.resources
        return mapOf(
            "appName" to resources.getString(StringResources.app_name),
            "appVersionLabel" to resources.getString(StringResources.app_version_label),
            "appVersion" to resources.getString(StringResources.app_version),
            "connectionLabel" to resources.getString(StringResources.developer_tools_connection_label),
            "connection" to getConnectionType(),
            "deviceIdLabel" to resources.getString(StringResources.developer_tools_device_id_label),
            "deviceId" to deviceIdManager.getDeviceId(),
            "deviceModelLabel" to resources.getString(StringResources.developer_tools_model_label),
            "deviceModel" to Build.MODEL,
            "deviceSectionLabel" to resources.getString(StringResources.developer_tools_device_label),
            "manufacturerLabel" to resources.getString(StringResources.developer_tools_manufacturer_label),
            "manufacturer" to Build.MANUFACTURER,
            "osVersionLabel" to resources.getString(StringResources.developer_tools_os_version_label),
            "osVersion" to "${Build.VERSION.RELEASE} ($sdkInt)",
            "purpleVersionBlock" to DebugReportBuilder.buildDetails(
                application,
                kioskContext,
                presenterManager.presenters,
                trackingManager.trackingServices,
            ),
            "platform" to "android".capitalize(),
            "versionSectionLabel" to resources.getString(StringResources.developer_tools_version_label)
        )
    }

    /**
     * The field is read at subscription time, not when this method is called. It emits the cached
     * value and completes, or completes empty so the caller's concatWith moves on to loading.
     */
    private fun cachedEmailConfig(): Observable<EmailConfig> {
        return Observable.defer {
            cachedEmailConfig?.let {
                Observable.just(it)
            } ?: Observable.empty()
        }
    }

    private fun cachedEmailSubjectTemplate(): Observable<String> {
        return Observable.defer {
            cachedEmailSubjectTemplate?.let {
                Observable.just(it)
            } ?: Observable.empty()
        }
    }

    private fun cachedEmailBodyTemplate(): Observable<String> {
        return Observable.defer {
            cachedEmailBodyTemplate?.let {
                Observable.just(it)
            } ?: Observable.empty()
        }
    }

    /**
     * The cached template wins when present. Otherwise the load path runs and fills the cache. The
     * template is compiled again on each call, and nullValue and defaultValue make null or unknown
     * variables render as "".
     */
    fun getEmailBody(): Observable<String> {
        return cachedEmailBodyTemplate()
            .concatWith(loadEmailBodyTemplate())
            .take(1)
            .map { template ->
                Mustache.compiler()
                    .nullValue("")
                    .defaultValue("")
                    .compile(template)
                    .execute(buildPlaceholders())
            }
    }

    /**
     * Works the same way as getEmailBody, but uses the subject template and its own cache field.
     */
    fun getEmailSubject(): Observable<String> {
        return cachedEmailSubjectTemplate()
            .concatWith(loadEmailSubjectTemplate())
            .take(1)
            .map { template ->
                Mustache.compiler()
                    .nullValue("")
                    .defaultValue("")
                    .compile(template)
                    .execute(buildPlaceholders())
            }
    }

    /**
     * The config is returned as parsed, with no template rendering, following the same
     * cached-then-load order.
     */
    fun getEmailConfig(): Observable<EmailConfig> = cachedEmailConfig().concatWith(loadEmailConfig()).take(1)

    /**
     * Used as an RxJava Function in the map step. An exception thrown by readText becomes onError,
     * which readConfigFile reports and turns into an empty result.
     */
    private object ConfigFileReader : Function<File, String> {
        @Throws(Exception::class)
        override fun apply(file: File): String {
            return file.readText()
        }

    }

    private object EmailConfigParser : Function<String, EmailConfig> {
        @Throws(Exception::class)
        override fun apply(configFileString: String): EmailConfig {
            return EmailConfig.parse(configFileString)
        }
    }

    private object SubjectTemplateReader : Function<File, String> {
        @Throws(Exception::class)
        override fun apply(subjectTemplateFile: File): String {
            return subjectTemplateFile.readText()
        }

    }

    private object BodyTemplateReader : Function<File, String> {
        @Throws(Exception::class)
        override fun apply(bodyTemplateFile: File): String {
            return bodyTemplateFile.readText()
        }

    }

    /**
     * The companion extends KLogging, which gives it a logger. Only CONFIG_FILE_NAME is public.
     */
    companion object : mu.KLogging() {

        /**
         * This name is also passed in the FileReadError report when reading or parsing the config
         * file fails.
         */
        val CONFIG_FILE_NAME = "email_feedback_config.json"

        private val SUBJECT_TEMPLATE_FILE_NAME = "email_feedback_subject.mustache"

        private val BODY_TEMPLATE_FILE_NAME = "email_feedback_body.mustache"
    }
}
