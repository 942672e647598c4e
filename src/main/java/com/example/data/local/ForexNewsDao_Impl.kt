/*
 * Implements ForexNewsDao over the forex_news table through the shared RoomDatabase. The insert
 * path binds each entity's ten fields to a prepared INSERT OR REPLACE statement inside one write
 * transaction. The feed path reads each row back into an entity with the same ten fields and
 * rebuilds the list whenever the table changes. The count runs once as a read-only query.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class ForexNewsDao_Impl(
  __db: RoomDatabase,
) : ForexNewsDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insertAll call, so the SQL text is not rebuilt for
   * each batch.
   */
  private val __insertAdapterOfForexNewsEntity: EntityInsertAdapter<ForexNewsEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfForexNewsEntity = object : EntityInsertAdapter<ForexNewsEntity>() {
      // OR REPLACE makes a row whose id already exists take the place of the old row instead of
      // failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `forex_news` (`id`,`title`,`summary`,`source`,`timestamp`,`sentiment`,`impact`,`affectedPairsRaw`,`aiAnalysis`,`category`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column order in createQuery; for example
      // position 5 is timestamp, bound as a long.
      protected override fun bind(statement: SQLiteStatement, entity: ForexNewsEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.summary)
        statement.bindText(4, entity.source)
        statement.bindLong(5, entity.timestamp)
        statement.bindText(6, entity.sentiment)
        statement.bindText(7, entity.impact)
        statement.bindText(8, entity.affectedPairsRaw)
        statement.bindText(9, entity.aiAnalysis)
        statement.bindText(10, entity.category)
      }
    }
  }

  public override suspend fun insertAll(news: List<ForexNewsEntity>) {
    // Runs as a write inside a transaction, so the whole batch goes through one transaction; an
    // empty list inserts nothing.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfForexNewsEntity.insert(_connection, news)
    }
  }

  public override fun getAllNews(): Flow<List<ForexNewsEntity>> {
    val _sql: String = "SELECT * FROM forex_news ORDER BY timestamp DESC"
    // Not wrapped in a transaction, and tied to forex_news so the tracker re-runs this block and
    // emits a new list after any change to that table.
    return createFlow(__db, false, arrayOf("forex_news")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up once before the loop; a missing column throws instead of
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSentiment: Int = getColumnIndexOrThrow(_stmt, "sentiment")
        val _columnIndexOfImpact: Int = getColumnIndexOrThrow(_stmt, "impact")
        val _columnIndexOfAffectedPairsRaw: Int = getColumnIndexOrThrow(_stmt, "affectedPairsRaw")
        val _columnIndexOfAiAnalysis: Int = getColumnIndexOrThrow(_stmt, "aiAnalysis")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _result: MutableList<ForexNewsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ForexNewsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSentiment: String
          _tmpSentiment = _stmt.getText(_columnIndexOfSentiment)
          val _tmpImpact: String
          _tmpImpact = _stmt.getText(_columnIndexOfImpact)
          val _tmpAffectedPairsRaw: String
          _tmpAffectedPairsRaw = _stmt.getText(_columnIndexOfAffectedPairsRaw)
          val _tmpAiAnalysis: String
          _tmpAiAnalysis = _stmt.getText(_columnIndexOfAiAnalysis)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // Arguments are positional, so their order must match ForexNewsEntity's constructor
          // parameters.
          _item = ForexNewsEntity(_tmpId,_tmpTitle,_tmpSummary,_tmpSource,_tmpTimestamp,_tmpSentiment,_tmpImpact,_tmpAffectedPairsRaw,_tmpAiAnalysis,_tmpCategory)
          _result.add(_item)
        }
        // An empty table yields an empty list, not null.
        _result
      } finally {
        // The statement is closed in finally so it is released even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getNewsCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM forex_news"
    // Read-only and outside a transaction, since the count changes nothing.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, so the else branch returning 0 is
        // reached only if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a long and narrowed, which would wrap for counts above
          // Int.MAX_VALUE.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This DAO needs no type converters, since all of its fields are stored as text or integer
     * values directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
