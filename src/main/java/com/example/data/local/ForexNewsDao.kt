/*
 * Declares news access: a live feed of every stored item ordered newest first, a bulk insert that
 * overwrites rows with the same id, and a row count.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ForexNewsDao {
    @Query("SELECT * FROM forex_news ORDER BY timestamp DESC")
    fun getAllNews(): Flow<List<ForexNewsEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(news: List<ForexNewsEntity>)

    @Query("SELECT COUNT(*) FROM forex_news")
    suspend fun getNewsCount(): Int
}
