package com.raltalor.purple.android.kiosk.purple

/**
 * Finds the kiosk's issues that can be downloaded.
 */
interface DownloadableIssueService
