/*
 * Room access to the trade_signals table. The Flow queries re-emit whenever the table changes, and
 * the suspend functions do one-shot reads and writes. The isHistorical flag (0 or 1) splits active
 * signals from historical ones, and every list is ordered newest timestamp first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TradeSignalDao {
    @Query("SELECT * FROM trade_signals WHERE isHistorical = 0 ORDER BY timestamp DESC")
    fun getActiveSignals(): Flow<List<TradeSignalEntity>>

    @Query("SELECT * FROM trade_signals WHERE isHistorical = 1 ORDER BY timestamp DESC")
    fun getHistoricalSignals(): Flow<List<TradeSignalEntity>>

    @Query("SELECT * FROM trade_signals WHERE currencyPair = :pair ORDER BY timestamp DESC")
    fun getSignalsForPair(pair: String): Flow<List<TradeSignalEntity>>

    @Query("SELECT * FROM trade_signals ORDER BY timestamp DESC")
    fun getAllSignals(): Flow<List<TradeSignalEntity>>

    @Query("SELECT COUNT(*) FROM trade_signals")
    suspend fun getSignalCount(): Int

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM trade_signals WHERE id = :id")
    suspend fun getSignalById(id: Long): TradeSignalEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSignal(signal: TradeSignalEntity): Long

    /**
     * Rows whose key already exists are skipped, unlike insertSignal, which replaces the whole
     * existing row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSignals(signals: List<TradeSignalEntity>)

    @Update
    suspend fun updateSignal(signal: TradeSignalEntity)

    @Query("DELETE FROM trade_signals WHERE id = :id")
    suspend fun deleteSignal(id: Long)

    /**
     * Changes only the favorite column. An id with no matching row updates nothing and does not
     * throw.
     */
    @Query("UPDATE trade_signals SET isFavorite = :isFav WHERE id = :id")
    suspend fun updateFavorite(id: Long, isFav: Boolean)
}
