package com.raltalor.purple.android.catalog.db

import androidx.room.Dao
import androidx.room.Query
import com.raltalor.purple.android.kiosk.purple.model.catalog.Category
import io.reactivex.Single

/** Reads the kiosk's categories. */
@Dao
interface CategoryDao {

    /** Every category, top-level or not, without properties or children. */
    @Query("SELECT * FROM categories")
    fun getAll(): Single<List<Category>>
}
