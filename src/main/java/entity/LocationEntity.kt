package entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One collected location. time is the location's time plus the server's clock offset, and
 * lifecycle is the app's state ("foreground" or "background") when it was collected.
 */
@Entity(tableName = "location")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long,
    val lifecycle: String?
)
