/*
 * Room entity for the routes table: Converters stores bestTimeOfYear as comma-joined integers, and
 * the DAO filters on favorite and owned and sorts by updatedAt, which as a String sorts by text.
 */
package org.jalmeno.yar.cycleadvisor.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "routes")
data class Route (
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var name: String,
    var description: String,
    var rating: Double = 0.0,
    var official: Boolean = false,
    var lengthInMeters: Double = 0.0,
    var duration: Double = 0.0,
    var difficulty: Int = 0,
    var bestTimeOfYear: List<Int> = emptyList(),
    var favorite: Boolean = false,
    var owned: Boolean = false,
    var gpxPath: String,
    // Путь к изображению
    var imagePath: String = "",
    // Время окончания последнего обновления
    var updatedAt: String = ""
)
