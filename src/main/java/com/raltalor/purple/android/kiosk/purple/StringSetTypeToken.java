package com.raltalor.purple.android.kiosk.purple;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

/**
 * Gson's type of a set of strings.
 */
public class StringSetTypeToken extends TypeToken<Set<String>> {
}
