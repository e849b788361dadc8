/*
 * Stores typed settings in the shared Prefs store under keys that carry a group prefix. Every
 * accessor except eraseAll passes its key through groupedKey, so a caller's "premium.purchased" is
 * stored as "UserSettings_v5:premium.purchased". Booleans are kept as the strings "1" and "0".
 * Objects and lists are kept as Gson JSON with one shared date pattern, so setObject output can be
 * read back by getObject or getList.
 */
package com.soldeza.totaltransit.static_

import com.google.gson.GsonBuilder
import org.json.JSONArray
import com.pixplicity.easyprefs.library.Prefs

class UserSettings {
    companion object {
        private val groupName: String = "UserSettings_v5"

        private fun groupedKey(key: String): String {
            return groupName + ":" + key
        }

        fun delete(key: String) {
            Prefs.remove(groupedKey(key))
        }

        /**
         * This clears the whole Prefs store, including keys outside this group.
         */
        fun eraseAll() {
            Prefs.clear()
        }

        fun exists(key: String): Boolean {
            return Prefs.contains(groupedKey(key))
        }

        fun getBool(key: String): Boolean {
            // A missing key falls back to "0", so absent and unset both read as false. Any stored
            // value other than "1" also reads as false, for example the "!" that UpgradeHelper
            // writes.
            val strValue = getString(key) ?: "0"
            return strValue == "1"
        }

        fun getInt(key: String): Int {
            // A missing key returns 0, so use exists to tell a stored zero apart from no value.
            return Prefs.getInt(groupedKey(key), 0)
        }

        /**
         * Each element is decoded on its own with classType, because Gson cannot recover the
         * element type of a generic List<T>. The stored value must be a JSON array of objects,
         * such as setObject writes for a list.
         */
        fun <T> getList(key: String, classType: Class<T>): List<T> {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
            val jsonStr = Prefs.getString(groupedKey(key), null)
            if (jsonStr == null) {
                return emptyList()
            }

            val list = mutableListOf<T>()
            val jsonArr = JSONArray(jsonStr)
            // For an empty array the range is 0..-1, which runs no iterations and returns an empty
            // list.
            for (i in 0..(jsonArr.length() - 1)) {
                list.add(gson.fromJson(jsonArr.getJSONObject(i).toString(), classType))
            }

            return list
        }

        /**
         * Returns null when the key is absent. Otherwise it returns whatever Gson builds from the
         * stored JSON.
         */
        fun <T> getObject(key: String, classType: Class<T>): T? {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
            val jsonStr = Prefs.getString(groupedKey(key), null)
            if (jsonStr == null) {
                return null
            }

            return gson.fromJson(jsonStr, classType)
        }

        fun getString(key: String): String? {
            return Prefs.getString(groupedKey(key), null)
        }

        fun setBool(key: String, value: Boolean) {
            if (value) {
                Prefs.putString(groupedKey(key), "1")
            } else {
                Prefs.putString(groupedKey(key), "0")
            }
        }

        fun setInt(key: String, value: Int) {
            Prefs.putInt(groupedKey(key), value)
        }

        fun <T> setObject(key: String, value: T) {
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
            Prefs.putString(groupedKey(key), gson.toJson(value))
        }

        fun setString(key: String, payload: String) {
            Prefs.putString(groupedKey(key), payload)
        }
    }
}
