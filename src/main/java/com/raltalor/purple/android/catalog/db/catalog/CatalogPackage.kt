package com.raltalor.purple.android.catalog.db.catalog

/** A downloadable file of a catalog issue or preview issue: a content bundle or an asset. */
data class CatalogPackage(val id: String, val url: String, val size: Long)
