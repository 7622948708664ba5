/*
 * Holds a category row of the categories table and converts it to ContentValues for storage and to
 * JSON for the storefront page. The children and properties lists are not columns: they are filled
 * outside this class, toContentValues leaves them out, and toJson writes only the properties.
 */
package com.raltalor.purple.android.kiosk.purple.model.catalog;

import org.json.JSONObject;
import com.raltalor.purple.android.kiosk.purple.model.JsonUtils;
import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A category of the kiosk's category tree (table categories); top-level categories have no parent
 * id.
 */
@Entity(tableName = "categories")
public class Category {

    /**
     * Starts as an empty string, because Room needs a non-null primary key.
     */
    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "id")
    private String id = "";

    @ColumnInfo(name = "name")
    private String name;

    @ColumnInfo(name = "parent_id")
    private String parentId;

    /**
     * Not stored in the categories table. The tree is rebuilt from each row's parentId.
     */
    @Ignore
    private final List<Category> children = new ArrayList<>();

    @Ignore
    private final List<Property> properties = new ArrayList<>();

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<Category> getChildren() {
        return children;
    }

    public List<Property> getProperties() {
        return properties;
    }

    /** Fills the values (cleared first) with this row. */
    public void toContentValues(ContentValues values) {
        values.clear();
        values.put("id", id);
        values.put("name", name);
        values.put("parent_id", parentId);
    }

    /** The item as the storefront page reads it. */
    public JSONObject toJson() {
        // The JSON keys differ from the column names: parentId here, parent_id in the table. For
        // example, a top-level category gives {"id":"c1","name":"News","properties":[]}, because
        // its null parentId leaves that key out. Children are not written.
        final JSONObject json = new JSONObject();
        JsonUtils.putString(json, "id", getId());
        JsonUtils.putString(json, "name", getName());
        JsonUtils.putString(json, "parentId", getParentId());
        JsonUtils.putValue(json, "properties", JsonUtils.toJson(getProperties()));
        return json;
    }
}
