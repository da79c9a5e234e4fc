package com.dravolin.data.db

import dao.LocationDao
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
}
