package org.jalmeno.yar.cycleadvisor.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import org.jalmeno.yar.cycleadvisor.PreferencesManager

@Database(entities = [Route::class, NearbyObject::class], version = 2)
@TypeConverters(Converters::class)
abstract class CycleAdvisorDatabase : RoomDatabase() {
    abstract val cycleAdvisorDao: CycleAdvisorDao

    companion object {
        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: CycleAdvisorDatabase? = null

        fun getInstance(context: Context): CycleAdvisorDatabase {
            // The lock stops two threads from each building their own instance.
            synchronized(this) {
                var instance = INSTANCE

                if (instance == null) {
                    // The application context keeps the singleton from holding an activity alive.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        CycleAdvisorDatabase::class.java,
                        "cycle_advisor_db"
                    )
                        // Version 1 held only what the server sends again: its tables are
                        // recreated empty, the routes are loaded anew at the next check, and each
                        // route asks again to load its nearby objects.
                        .fallbackToDestructiveMigrationFrom(1)
                        .addCallback(object : Callback() {
                            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                                val preferences = PreferencesManager(context.applicationContext)
                                preferences.saveRoutesUpdateTimestamp(-1)
                                preferences.getRouteIdsDoNotShowObjectsNotification()
                                    .forEach { preferences.removeRouteIdsDoNotShowObjectsNotification(it) }
                            }
                        })
                        .build()
                    INSTANCE = instance
                }

                return instance
            }
        }
    }
}
