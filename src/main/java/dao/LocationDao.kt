package dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import entity.LocationEntity

@Dao
interface LocationDao {
    @Insert
    fun insert(location: LocationEntity)

    @Query("SELECT * FROM location ORDER BY id")
    fun getAll(): List<LocationEntity>

    @Delete
    fun delete(locations: List<LocationEntity>)

    @Query("DELETE FROM location WHERE time < :time")
    fun deleteOlderThan(time: Long)
}
