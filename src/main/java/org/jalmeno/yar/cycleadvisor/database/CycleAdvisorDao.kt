/*
 * Declares the Room queries for the routes and nearbyobjects tables. LiveData queries re-emit when
 * their table changes, while List queries run once and block the caller.
 */
package org.jalmeno.yar.cycleadvisor.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CycleAdvisorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoute(route: Route)

    @Query("DELETE FROM routes")
    fun deleteAllRoutes()

    @Query("DELETE FROM routes WHERE id = :routeId")
    fun deleteRouteById(routeId: Long)

    @Query("SELECT * FROM routes WHERE favorite ORDER BY updatedAt DESC")
    fun retrieveFavoriteRoutes(): LiveData<List<Route>>

    @Query("SELECT * FROM routes WHERE owned ORDER BY updatedAt DESC")
    fun retrieveOwnRoutes(): LiveData<List<Route>>

    @Query("SELECT * from routes WHERE id = :routeId")
    fun retrieveRoute(routeId: Long): LiveData<Route>

    /**
     * A route matches type 1 when owned and type 2 when favorite, so a route with both flags
     * matches either, and type 0 matches any route missing one flag.
     */
    @Query("SELECT id FROM routes WHERE :routeType IN (owned * 1, favorite * 2) ORDER BY updatedAt DESC")
    fun retrieveRouteIdsForRouteType(routeType: Int) : List<Long>

    @Query("SELECT id FROM routes ORDER BY updatedAt DESC")
    fun retrieveRouteIds() : List<Long>

    @Insert
    fun insertNearbyObject(nearbyObject: NearbyObject)

    @Query("SELECT * FROM nearbyobjects")
    fun retrieveNearbyObjects() : List<NearbyObject>

    /**
     * BETWEEN is inclusive, and a from value above its to value returns no rows.
     */
    @Query("SELECT * FROM nearbyobjects WHERE latitude BETWEEN :fromLat AND :toLat AND longitude BETWEEN :fromLon AND :toLon")
    fun retrieveNearbyObjectsForArea(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): List<NearbyObject>
}
