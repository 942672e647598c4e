/*
 * Implements the database declared in ForexDatabase: its open delegate creates both tables,
 * records an identity hash in room_master_table, and checks on open that the real schema matches
 * what the entities expect. The invalidation tracker watches both tables so that queries exposed
 * as flows can re-run after writes. Each DAO is built lazily from this database object and then
 * reused. Type converters, auto-migration specs and auto-migrations are all empty, so a schema
 * version change has no migration of its own to run.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class ForexDatabase_Impl : ForexDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to tradeSignalDao() still
   * share one DAO object.
   */
  private val _tradeSignalDao: Lazy<TradeSignalDao> = lazy {
    TradeSignalDao_Impl(this)
  }

  private val _forexNewsDao: Lazy<ForexNewsDao> = lazy {
    ForexNewsDao_Impl(this)
  }

  /**
   * Room calls this delegate when it opens the database, to create, drop, migrate and validate
   * tables; version 1 and two hash strings are passed in, and the first hash is the one
   * createAllTables writes.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "f231bf6dfb32d8bde18bdce8a9a1ec82",
        "f75c5408ffaa9792366d2f68af26bee7") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only closedTimestamp and exitPrice may be null, and id is AUTOINCREMENT, so rows
        // inserted with id 0 get a fresh, never reused id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trade_signals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pair` TEXT NOT NULL, `action` TEXT NOT NULL, `entryPrice` REAL NOT NULL, `takeProfit1` REAL NOT NULL, `takeProfit2` REAL NOT NULL, `stopLoss` REAL NOT NULL, `riskRewardRatio` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `status` TEXT NOT NULL, `pipsResult` REAL NOT NULL, `pattern` TEXT NOT NULL, `timeframe` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `closedTimestamp` INTEGER, `exitPrice` REAL, `analysisReason` TEXT NOT NULL, `technicalIndicators` TEXT NOT NULL, `newsCatalyst` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL)")
        // Unlike trade_signals, the key here is a TEXT id supplied by the caller, so a second row
        // with the same id conflicts rather than getting a new key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `forex_news` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `summary` TEXT NOT NULL, `source` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sentiment` TEXT NOT NULL, `impact` TEXT NOT NULL, `affectedPairsRaw` TEXT NOT NULL, `aiAnalysis` TEXT NOT NULL, `category` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // The master table holds a single row, id 42, whose identity_hash must agree with the hash
        // given to the delegate for the file to be treated as this schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f231bf6dfb32d8bde18bdce8a9a1ec82')")
      }

      // Only the two entity tables are dropped; room_master_table stays and is rewritten with
      // INSERT OR REPLACE on the next createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `trade_signals`")
        connection.execSQL("DROP TABLE IF EXISTS `forex_news`")
      }

      // Nothing runs after a fresh create beyond the CREATE statements above.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Without starting the tracker here, writes would not signal the flows watching these
      // tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with the one read from the
      // open connection, in order trade_signals then forex_news; each Column gives name, SQL type,
      // NOT NULL flag, primary key position, then default value.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTradeSignals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // For example id is INTEGER, NOT NULL, primary key position 1, no default; every other
        // column has position 0, meaning not part of the key.
        _columnsTradeSignals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("pair", TableInfo.Column("pair", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("entryPrice", TableInfo.Column("entryPrice", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("takeProfit1", TableInfo.Column("takeProfit1", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("takeProfit2", TableInfo.Column("takeProfit2", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("stopLoss", TableInfo.Column("stopLoss", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("riskRewardRatio", TableInfo.Column("riskRewardRatio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("pipsResult", TableInfo.Column("pipsResult", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("pattern", TableInfo.Column("pattern", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("timeframe", TableInfo.Column("timeframe", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false flag here and on exitPrice must match the nullable columns in the CREATE
        // statement, or validation fails.
        _columnsTradeSignals.put("closedTimestamp", TableInfo.Column("closedTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("exitPrice", TableInfo.Column("exitPrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("analysisReason", TableInfo.Column("analysisReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("technicalIndicators", TableInfo.Column("technicalIndicators", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("newsCatalyst", TableInfo.Column("newsCatalyst", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeSignals.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // With empty foreign key and index sets, a table that had gained any index or foreign key
        // would no longer compare equal.
        val _foreignKeysTradeSignals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTradeSignals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTradeSignals: TableInfo = TableInfo("trade_signals", _columnsTradeSignals, _foreignKeysTradeSignals, _indicesTradeSignals)
        val _existingTradeSignals: TableInfo = read(connection, "trade_signals")
        // A mismatch returns at once with both descriptions in the message, so forex_news is not
        // checked when trade_signals already fails.
        if (!_infoTradeSignals.equals(_existingTradeSignals)) {
          return RoomOpenDelegate.ValidationResult(false,
              "trade_signals(com.example.data.local.TradeSignalEntity).\n Expected:\n" + _infoTradeSignals +
              "\n Found:\n" + _existingTradeSignals)
        }
        val _columnsForexNews: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsForexNews.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("sentiment", TableInfo.Column("sentiment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("impact", TableInfo.Column("impact", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("affectedPairsRaw", TableInfo.Column("affectedPairsRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("aiAnalysis", TableInfo.Column("aiAnalysis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsForexNews.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysForexNews: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesForexNews: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoForexNews: TableInfo = TableInfo("forex_news", _columnsForexNews, _foreignKeysForexNews, _indicesForexNews)
        val _existingForexNews: TableInfo = read(connection, "forex_news")
        // Same comparison for the news table, reached only after trade_signals has matched.
        if (!_infoForexNews.equals(_existingForexNews)) {
          return RoomOpenDelegate.ValidationResult(false,
              "forex_news(com.example.data.local.ForexNewsEntity).\n Expected:\n" + _infoForexNews +
              "\n Found:\n" + _existingForexNews)
        }
        // Reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist, so the tracker watches just the two named tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "trade_signals", "forex_news")
  }

  /**
   * Deletes the rows of both tables while keeping the tables themselves.
   */
  public override fun clearAllTables() {
    super.performClear(false, "trade_signals", "forex_news")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for;
   * ForexNewsDao_Impl returns an empty list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TradeSignalDao::class, TradeSignalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ForexNewsDao::class, ForexNewsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty set: no auto-migration spec classes are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room has no automatic step to apply between schema versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value creates the DAO on the first call and returns the same object on every later
   * call.
   */
  public override fun tradeSignalDao(): TradeSignalDao = _tradeSignalDao.value

  public override fun forexNewsDao(): ForexNewsDao = _forexNewsDao.value
}
