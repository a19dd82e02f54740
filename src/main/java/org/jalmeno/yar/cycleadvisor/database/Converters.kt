package org.jalmeno.yar.cycleadvisor.database

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun stringToStringList(string : String) : List<String> {
        // An empty list is stored as "", which maps back to an empty list. Items are trimmed, so
        // surrounding spaces are lost.
        if (string.isEmpty()) {
            return emptyList()
        }
        return string.split(",").map { it.trim() }
    }

    @TypeConverter
    fun stringListToString(list : List<String>) : String {
        return list.joinToString(",")
    }

    @TypeConverter
    fun stringToIntList(string: String) : List<Int> {
        // An empty list is stored as "", and "".toInt() would throw, so blank input must map back
        // to an empty list here.
        if (string.isBlank()) {
            return emptyList()
        }

        // Any element that is not an integer throws NumberFormatException.
        return string.split(",").map { it.trim().toInt() }
    }

    @TypeConverter
    fun intListToString(list: List<Int>) : String {
        return list.joinToString(",")
    }
}
