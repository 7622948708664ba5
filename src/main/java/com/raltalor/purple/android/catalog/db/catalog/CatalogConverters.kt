/*
 * Room uses these pairs, registered on CatalogDatabase, to keep each list or map column as JSON
 * text and read it back through the matching TypeToken.
 */
package com.raltalor.purple.android.catalog.db.catalog

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** How the local catalog stores the lists and maps of its issues: as JSON. */
class CatalogConverters {

    private val gson = Gson()

    @TypeConverter
    fun fromPurchaseOptions(options: List<CatalogPurchaseOption>): String = gson.toJson(options)

    @TypeConverter
    fun toPurchaseOptions(json: String): List<CatalogPurchaseOption> =
        gson.fromJson(json, object : TypeToken<List<CatalogPurchaseOption>>() {}.type)

    @TypeConverter
    fun fromPackages(packages: List<CatalogPackage>): String = gson.toJson(packages)

    @TypeConverter
    fun toPackages(json: String): List<CatalogPackage> = gson.fromJson(json, object : TypeToken<List<CatalogPackage>>() {}.type)

    @TypeConverter
    fun fromStrings(values: List<String>): String = gson.toJson(values)

    @TypeConverter
    fun toStrings(json: String): List<String> = gson.fromJson(json, object : TypeToken<List<String>>() {}.type)

    /**
     * Default Gson omits null values, so a property stored as a name mapped to null is missing
     * after reading back.
     */
    @TypeConverter
    fun fromValues(values: Map<String, String?>): String = gson.toJson(values)

    @TypeConverter
    fun toValues(json: String): Map<String, String?> = gson.fromJson(json, object : TypeToken<Map<String, String?>>() {}.type)
}
