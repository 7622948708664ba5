package com.raltalor.purple.android.catalog.db.catalog

import androidx.room.ColumnInfo
import com.raltalor.purple.android.kiosk.purple.model.IssueResource
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.catalog.Asset
import com.raltalor.purple.android.kiosk.purple.model.catalog.ContentBundle
import com.raltalor.purple.android.kiosk.purple.model.catalog.Property

/**
 * What catalog issues and preview issues keep alike: their packages, asset files, properties and
 * thumbnails, stored with the item. Resolving the item makes them its kiosk content.
 */
abstract class CatalogItem : KioskIssue() {

    var packages: List<CatalogPackage> = emptyList()

    @ColumnInfo(name = "asset_packages")
    var assetPackages: List<CatalogPackage> = emptyList()

    @ColumnInfo(name = "property_values")
    var propertyValues: Map<String, String?> = emptyMap()

    /** Cover image URLs. */
    var thumbnails: List<String> = emptyList()

    /** Sets the item's content bundles, assets and properties from what is stored with it. */
    internal fun fillContent() {
        // Each list is cleared first, so resolving the same item again does not duplicate its
        // content.
        contentBundles.clear()
        packages.mapTo(contentBundles) { toResource(ContentBundle(), it) }
        assets.clear()
        assetPackages.mapTo(assets) { toResource(Asset(), it) }
        properties.clear()
        // Properties come from a map, so each name appears once, in the map's order.
        propertyValues.mapTo(properties) { (name, value) -> Property().also { it.name = name; it.value = value } }
    }

    /**
     * Copies id, url and size; own then ties the resource to the issue or the preview issue.
     */
    private fun <R : IssueResource> toResource(resource: R, catalogPackage: CatalogPackage): R = resource.also {
        it.id = catalogPackage.id
        it.url = catalogPackage.url
        it.fileSize = catalogPackage.size
        own(it)
    }

    /** Marks the content bundle or asset as this item's. */
    protected abstract fun own(resource: IssueResource)
}
