/*
 * Declares the Room database over the trade signal and news tables and hands out one shared
 * instance per process, built on the first request and reused after that.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TradeSignalEntity::class, ForexNewsEntity::class], version = 1, exportSchema = false)
abstract class ForexDatabase : RoomDatabase() {
    abstract fun tradeSignalDao(): TradeSignalDao
    abstract fun forexNewsDao(): ForexNewsDao

    companion object {
        @Volatile
        private var INSTANCE: ForexDatabase? = null

        fun getDatabase(context: Context): ForexDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context is used so the shared instance does not hold on to
                // whatever Activity or Service first asked for it, and a version change without a
                // migration drops and rebuilds the tables, losing stored rows.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ForexDatabase::class.java,
                    "forex_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
