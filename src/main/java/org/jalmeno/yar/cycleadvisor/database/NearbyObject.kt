/*
 * Room entity for nearby objects: id 0 gets a generated key on insert, and categories are stored
 * as comma-joined text.
 */
package org.jalmeno.yar.cycleadvisor.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "nearbyobjects")
data class NearbyObject (
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var name: String,
    var description: String,
    var categories: List<String>,
    var latitude: Double,
    var longitude: Double
)
