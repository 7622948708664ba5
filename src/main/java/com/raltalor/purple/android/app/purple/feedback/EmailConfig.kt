/*
 * Holds the feedback mail's recipient, parsed from JSON by Gson.
 */
package com.raltalor.purple.android.app.purple.feedback

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Where feedback mails go, from `email_feedback_config.json`.
 */
data class EmailConfig(@SerializedName("recipient") val recipient: String?) {
    companion object {
        /**
         * A JSON object without a recipient key gives a null recipient.
         */
        fun parse(json: String): EmailConfig = Gson().fromJson(json, EmailConfig::class.java)
    }
}
