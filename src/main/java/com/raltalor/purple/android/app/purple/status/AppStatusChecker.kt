package com.raltalor.purple.android.app.purple.status

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.app.purple.StringResources
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import mu.KLogging

/**
 * Checks the app status for the launcher screen and acts on the outcome: a blocked app (403) gets
 * a dialog that closes the screen, a required update (426) gets a prompt that opens the update URL
 * or, without one, the store listing. Other outcomes are only logged.
 */
class AppStatusChecker @Inject constructor(private val appStatusRepository: AppStatusRepository) {

    companion object : KLogging()

    /**
     * Runs the status check and shows the matching dialog on [activity]. The caller disposes the
     * result when the activity is destroyed.
     */
    fun checkAppStatus(activity: Activity): Disposable {
        logger.debug(CheckAppStatusName)
        /**
         * Results are observed on the main thread because the dialogs are built and shown there.
         */
        return appStatusRepository.getStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ appGuardResponse ->
                logger.debug(AppGuardResponseLog(appGuardResponse))
                // Only blocked and update-required outcomes reach the user; OK, error, offline and
                // locale changes pass silently.
                when (appGuardResponse.responseCode) {
                    AppGuardResponseCode.FORBIDDEN -> {
                        logger.info(ForbiddenDialogLog)
                        showForbiddenDialog(activity)
                    }
                    AppGuardResponseCode.UPDATE_REQUIRED -> {
                        logger.info(UpdateRequiredLog)
                        showUpdateDialog(activity, appGuardResponse.updateUrl)
                    }
                    else -> Unit
                }
            }, { e -> logger.error(e) { "checkAppStatus failed" } })
    }

    private fun showForbiddenDialog(activity: Activity) {
        // The answer can arrive after the screen started finishing, and a dialog on a finishing
        // activity can fail to show.
        if (activity.isFinishing) return
        // Not cancelable, so the only way on is the button, which closes the screen.
        AlertDialog.Builder(activity)
            .setTitle(StringResources.app_status_forbidden_title)
            .setMessage(StringResources.app_status_forbidden_message)
            .setCancelable(false)
            .setPositiveButton(StringResources.app_status_forbidden_close) { _, _ -> activity.finish() }
            .show()
    }

    private fun showUpdateDialog(activity: Activity, updateUrl: String?) {
        // Same guard as the forbidden dialog: a finishing screen gets no prompt.
        if (activity.isFinishing) return
        // Not cancelable: the user can only leave for the update.
        AlertDialog.Builder(activity)
            .setTitle(StringResources.app_status_update_title)
            .setMessage(StringResources.app_status_update_message)
            .setCancelable(false)
            .setPositiveButton(StringResources.app_status_update_button) { _, _ ->
                val intent = if (updateUrl.isNullOrBlank()) {
                    appStatusRepository.storeIntent
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.trim()))
                }
                activity.startActivity(intent)
                // The screen closes once the update is opened, so this version is not used
                // further.
                activity.finish()
            }
            .show()
    }
}
