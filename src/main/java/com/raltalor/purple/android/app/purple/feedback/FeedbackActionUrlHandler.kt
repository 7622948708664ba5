/*
 * Action URL handler for mail links. Once registered, it opens any mailto URI in a mail app. For a
 * URL matching the feedback pattern, it first zips the config, subject and body from EmailFeedback
 * into a mailto URI, then opens that the same way. The intent starts from the application context,
 * which is why it carries the new-task flag.
 */
package com.raltalor.purple.android.app.purple.feedback

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.app.ActionUrl
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.ActionUrlManager
import com.raltalor.purple.android.app.purple.MailtoUri
import com.raltalor.purple.android.links.url.Patterns
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import mu.KLogging

/**
 * Handles the mail action URLs: a `mailto:` link opens the mail app with its address and headers;
 * the feedback URL ([Patterns.FEEDBACK_URL]) does so with the feedback mail that [EmailFeedback]
 * builds from its config and templates.
 */
@Singleton
class FeedbackActionUrlHandler @Inject constructor(
    private val application: Application,
    private val emailFeedback: EmailFeedback,
    private val actionUrlManager: ActionUrlManager,
) : ActionUrlHandler {

    fun registerActionUrlHandler() {
        actionUrlManager.addActionUrlHandler(this)
    }

    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val uri = actionUrl.uri
        // The mailto check comes first, so a mailto URI is never tested against the feedback
        // pattern.
        return when {
            uri.scheme == "mailto" -> {
                sendMail(uri)
                true
            }

            // matches() requires the whole URL string to fit the pattern, not just a part of it.
            Patterns.FEEDBACK_URL.matcher(uri.toString()).matches() -> {
                sendFeedback()
                true
            }

            else -> false
        }
    }

    private fun sendFeedback() {
        // zip waits for one item from each source and pairs them. The recipient is encoded keeping
        // '@' as is, while the subject and body are fully encoded, so a space becomes %20.
        Observables.zip(emailFeedback.getEmailConfig(), emailFeedback.getEmailSubject(), emailFeedback.getEmailBody()) { config, subject, body ->
            Uri.parse("mailto:${Uri.encode(config.recipient.orEmpty(), "@")}?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}")
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { logger.error(it) { "Could not build the feedback mail" } },
                onNext = { sendMail(it) }
            )
    }

    /** Starts the mail app on the mailto link, its address and headers also as the intent's extras. */
    private fun sendMail(mailtoUri: Uri) {
        // MailtoUri parses the address and headers out of the URI so they can also be passed as
        // intent extras.
        val mailto = MailtoUri(mailtoUri)
        val intent = Intent(Intent.ACTION_SENDTO, mailtoUri)
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(mailto.address))
            .putExtra(Intent.EXTRA_SUBJECT, mailto.subject)
            .putExtra(Intent.EXTRA_TEXT, mailto.body)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // CC and BCC extras are added only when the URI contains them.
        mailto.cc?.let { intent.putExtra(Intent.EXTRA_CC, arrayOf(it)) }
        mailto.bcc?.let { intent.putExtra(Intent.EXTRA_BCC, arrayOf(it)) }
        try {
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // which was added above.
            application.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app for ACTION_SENDTO, the link is only logged, and handleActionUrl has
            // still returned true.
            logger.warn { "No mail app for $mailtoUri" }
        }
    }

    companion object : KLogging()
}
