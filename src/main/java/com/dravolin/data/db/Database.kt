package com.dravolin.data.db

import android.content.Context
import dao.LocationDao
import androidx.room.Room
import androidx.room.RoomDatabase
import entity.LocationEntity

/**
 * Room schema version. Changing LocationEntity requires raising it and providing a migration.
 */
@androidx.room.Database(
    entities = [LocationEntity::class],
    version = 3
)
abstract class Database : RoomDatabase() {
    abstract fun eventDao(): LocationDao

    companion object {
        private var instance: Database? = null

        // The one instance that the receiver and the worker share
        @Synchronized
        fun getInstance(context: Context): Database = instance
            ?: Room.databaseBuilder(context.applicationContext, Database::class.java, "dravolin.db")
                .build().also { instance = it }
    }
}
