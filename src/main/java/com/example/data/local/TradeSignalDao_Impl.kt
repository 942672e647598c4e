/*
 * Stores and reads trading-signal rows in the SQLite table trade_signals through Room, turning
 * each row into a TradeSignalEntity and back. Writes go through two adapters built once in init:
 * an insert that replaces any row with a clashing key, and an update keyed on id. Two direct
 * statements change the favourite flag or delete by id. Reads come in two kinds: four Flow queries
 * that re-run and emit a fresh list whenever trade_signals is written, and two one-shot suspend
 * queries. Every row mapper reads the same twenty columns in the same order, so any schema change
 * must touch all of them.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements TradeSignalDao over one RoomDatabase passed to the constructor. The only state is
 * that database and the two write adapters. The suspend methods run their statements through
 * performSuspending. The Flow methods hand a query block to createFlow, which runs it against a
 * connection from the same database.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "NAME_SHADOWING", "UNUSED_ANONYMOUS_PARAMETER", "RedundantModality", "RedundantVisibilityModifier")
public class TradeSignalDao_Impl(
  __db: RoomDatabase,
) : TradeSignalDao {
  /**
   * Every method passes this handle to performSuspending or createFlow, which supply the
   * connection that each statement is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Shared by insertSignal and insertSignals, so both use the same SQL and the same binding of all
   * twenty columns.
   */
  private val __insertAdapterOfTradeSignalEntity: EntityInsertAdapter<TradeSignalEntity>

  /**
   * Used only by updateSignal. It rewrites every column of the row whose id matches the entity's
   * id.
   */
  private val __updateAdapterOfTradeSignalEntity: EntityDeleteOrUpdateAdapter<TradeSignalEntity>
  /**
   * Both adapters are fully built here, before any method can run, so no DAO call can see an unset
   * adapter.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTradeSignalEntity = object : EntityInsertAdapter<TradeSignalEntity>() {
      // nullif(?, 0) sends an id of 0 as SQL NULL, which leaves the key for the table to choose.
      // Any other id is written as given. With OR REPLACE, inserting id 7 when a row 7 already
      // exists deletes the old row and writes the new one, so every column takes the entity's
      // values and none are merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trade_signals` (`id`,`pair`,`action`,`entryPrice`,`takeProfit1`,`takeProfit2`,`stopLoss`,`riskRewardRatio`,`confidence`,`status`,`pipsResult`,`pattern`,`timeframe`,`timestamp`,`closedTimestamp`,`exitPrice`,`analysisReason`,`technicalIndicators`,`newsCatalyst`,`isFavorite`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Slots are numbered from 1 and must follow the column list in createQuery exactly. Moving a
      // column in the SQL without moving its bind would store the values under the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: TradeSignalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.pair)
        statement.bindText(3, entity.action)
        statement.bindDouble(4, entity.entryPrice)
        statement.bindDouble(5, entity.takeProfit1)
        statement.bindDouble(6, entity.takeProfit2)
        statement.bindDouble(7, entity.stopLoss)
        statement.bindText(8, entity.riskRewardRatio)
        // confidence is an Int widened to a Long for SQLite INTEGER. The readers narrow it back
        // with toInt.
        statement.bindLong(9, entity.confidence.toLong())
        statement.bindText(10, entity.status)
        statement.bindDouble(11, entity.pipsResult)
        statement.bindText(12, entity.pattern)
        statement.bindText(13, entity.timeframe)
        statement.bindLong(14, entity.timestamp)
        // closedTimestamp and exitPrice are the only nullable columns here. They get an explicit
        // bindNull when absent. Every other field is bound with a non-null text, long or double
        // bind.
        val _tmpClosedTimestamp: Long? = entity.closedTimestamp
        if (_tmpClosedTimestamp == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpClosedTimestamp)
        }
        val _tmpExitPrice: Double? = entity.exitPrice
        if (_tmpExitPrice == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpExitPrice)
        }
        statement.bindText(17, entity.analysisReason)
        statement.bindText(18, entity.technicalIndicators)
        statement.bindText(19, entity.newsCatalyst)
        // Booleans are stored as 1 or 0. The readers treat any non-zero value as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(20, _tmp.toLong())
      }
    }
    this.__updateAdapterOfTradeSignalEntity = object : EntityDeleteOrUpdateAdapter<TradeSignalEntity>() {
      // OR ABORT means a constraint violation stops this statement and undoes its partial changes,
      // and the error reaches the caller. If no row has the given id, the WHERE matches nothing
      // and the call changes nothing without failing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `trade_signals` SET `id` = ?,`pair` = ?,`action` = ?,`entryPrice` = ?,`takeProfit1` = ?,`takeProfit2` = ?,`stopLoss` = ?,`riskRewardRatio` = ?,`confidence` = ?,`status` = ?,`pipsResult` = ?,`pattern` = ?,`timeframe` = ?,`timestamp` = ?,`closedTimestamp` = ?,`exitPrice` = ?,`analysisReason` = ?,`technicalIndicators` = ?,`newsCatalyst` = ?,`isFavorite` = ? WHERE `id` = ?"

      // Slots 1 to 20 line up with the SET list in the same order as the insert binding. Slot 21
      // fills the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: TradeSignalEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.pair)
        statement.bindText(3, entity.action)
        statement.bindDouble(4, entity.entryPrice)
        statement.bindDouble(5, entity.takeProfit1)
        statement.bindDouble(6, entity.takeProfit2)
        statement.bindDouble(7, entity.stopLoss)
        statement.bindText(8, entity.riskRewardRatio)
        statement.bindLong(9, entity.confidence.toLong())
        statement.bindText(10, entity.status)
        statement.bindDouble(11, entity.pipsResult)
        statement.bindText(12, entity.pattern)
        statement.bindText(13, entity.timeframe)
        statement.bindLong(14, entity.timestamp)
        val _tmpClosedTimestamp: Long? = entity.closedTimestamp
        if (_tmpClosedTimestamp == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpClosedTimestamp)
        }
        val _tmpExitPrice: Double? = entity.exitPrice
        if (_tmpExitPrice == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpExitPrice)
        }
        statement.bindText(17, entity.analysisReason)
        statement.bindText(18, entity.technicalIndicators)
        statement.bindText(19, entity.newsCatalyst)
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(20, _tmp.toLong())
        // The WHERE key is the same id that slot 1 writes, so the key column is set to its own
        // value. An entity therefore cannot be moved to a different id by this update. A changed
        // id would simply match a different row, or no row at all.
        statement.bindLong(21, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the rowid that SQLite reports for the
   * inserted row. For an entity with id 0, that is the key the table assigned to it.
   */
  public override suspend fun insertSignal(signal: TradeSignalEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTradeSignalEntity.insertAndReturnId(_connection, signal)
    _result
  }

  /**
   * All entities are written in one transaction, one statement execution per element. Because of
   * OR REPLACE, two entities in the list with the same non-zero id leave only the later one
   * stored. An empty list writes nothing.
   */
  public override suspend fun insertSignals(signals: List<TradeSignalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTradeSignalEntity.insert(_connection, signals)
  }

  /**
   * The adapter binds the entity and runs the UPDATE. The number of rows affected is not passed
   * back, so a missing id cannot be told apart from a successful update.
   */
  public override suspend fun updateSignal(signal: TradeSignalEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTradeSignalEntity.handle(_connection, signal)
  }

  /**
   * Gives a Flow of every row, newest timestamp first. createFlow is given false for the
   * transaction flag and trade_signals as the table to watch. It runs the block for each collector
   * and runs it again after writes to that table, so each emission is a complete new list, not a
   * diff.
   */
  public override fun getAllSignals(): Flow<List<TradeSignalEntity>> {
    val _sql: String = "SELECT * FROM trade_signals ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("trade_signals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before the row loop. If SELECT *
        // returns no column of that name, this throws and the run fails.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPair: Int = getColumnIndexOrThrow(_stmt, "pair")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfEntryPrice: Int = getColumnIndexOrThrow(_stmt, "entryPrice")
        val _columnIndexOfTakeProfit1: Int = getColumnIndexOrThrow(_stmt, "takeProfit1")
        val _columnIndexOfTakeProfit2: Int = getColumnIndexOrThrow(_stmt, "takeProfit2")
        val _columnIndexOfStopLoss: Int = getColumnIndexOrThrow(_stmt, "stopLoss")
        val _columnIndexOfRiskRewardRatio: Int = getColumnIndexOrThrow(_stmt, "riskRewardRatio")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPipsResult: Int = getColumnIndexOrThrow(_stmt, "pipsResult")
        val _columnIndexOfPattern: Int = getColumnIndexOrThrow(_stmt, "pattern")
        val _columnIndexOfTimeframe: Int = getColumnIndexOrThrow(_stmt, "timeframe")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "closedTimestamp")
        val _columnIndexOfExitPrice: Int = getColumnIndexOrThrow(_stmt, "exitPrice")
        val _columnIndexOfAnalysisReason: Int = getColumnIndexOrThrow(_stmt, "analysisReason")
        val _columnIndexOfTechnicalIndicators: Int = getColumnIndexOrThrow(_stmt, "technicalIndicators")
        val _columnIndexOfNewsCatalyst: Int = getColumnIndexOrThrow(_stmt, "newsCatalyst")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: MutableList<TradeSignalEntity> = mutableListOf()
        // step() moves to the next row and returns false when rows run out. An empty table
        // therefore emits an empty list, never null.
        while (_stmt.step()) {
          val _item: TradeSignalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPair: String
          _tmpPair = _stmt.getText(_columnIndexOfPair)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpEntryPrice: Double
          _tmpEntryPrice = _stmt.getDouble(_columnIndexOfEntryPrice)
          val _tmpTakeProfit1: Double
          _tmpTakeProfit1 = _stmt.getDouble(_columnIndexOfTakeProfit1)
          val _tmpTakeProfit2: Double
          _tmpTakeProfit2 = _stmt.getDouble(_columnIndexOfTakeProfit2)
          val _tmpStopLoss: Double
          _tmpStopLoss = _stmt.getDouble(_columnIndexOfStopLoss)
          val _tmpRiskRewardRatio: String
          _tmpRiskRewardRatio = _stmt.getText(_columnIndexOfRiskRewardRatio)
          val _tmpConfidence: Int
          // Narrowing with toInt keeps only the low 32 bits. A stored value of 4294967297 would
          // come back as 1, while values inside the Int range round-trip unchanged.
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPipsResult: Double
          _tmpPipsResult = _stmt.getDouble(_columnIndexOfPipsResult)
          val _tmpPattern: String
          _tmpPattern = _stmt.getText(_columnIndexOfPattern)
          val _tmpTimeframe: String
          _tmpTimeframe = _stmt.getText(_columnIndexOfTimeframe)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // SQLite returns 0 when a NULL is read as an integer, so the isNull check is what lets
          // an open signal come back with a null closedTimestamp instead of 0.
          val _tmpClosedTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfClosedTimestamp)) {
            _tmpClosedTimestamp = null
          } else {
            _tmpClosedTimestamp = _stmt.getLong(_columnIndexOfClosedTimestamp)
          }
          val _tmpExitPrice: Double?
          if (_stmt.isNull(_columnIndexOfExitPrice)) {
            _tmpExitPrice = null
          } else {
            _tmpExitPrice = _stmt.getDouble(_columnIndexOfExitPrice)
          }
          val _tmpAnalysisReason: String
          _tmpAnalysisReason = _stmt.getText(_columnIndexOfAnalysisReason)
          val _tmpTechnicalIndicators: String
          _tmpTechnicalIndicators = _stmt.getText(_columnIndexOfTechnicalIndicators)
          val _tmpNewsCatalyst: String
          _tmpNewsCatalyst = _stmt.getText(_columnIndexOfNewsCatalyst)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          // Any non-zero stored value counts as a favourite. The writers here only ever store 1 or
          // 0.
          _tmpIsFavorite = _tmp != 0
          // Arguments are positional and must match the order of TradeSignalEntity's constructor
          // parameters. Swapping two fields of the same type, such as takeProfit1 and takeProfit2,
          // would still compile but store the values in the wrong fields.
          _item = TradeSignalEntity(_tmpId,_tmpPair,_tmpAction,_tmpEntryPrice,_tmpTakeProfit1,_tmpTakeProfit2,_tmpStopLoss,_tmpRiskRewardRatio,_tmpConfidence,_tmpStatus,_tmpPipsResult,_tmpPattern,_tmpTimeframe,_tmpTimestamp,_tmpClosedTimestamp,_tmpExitPrice,_tmpAnalysisReason,_tmpTechnicalIndicators,_tmpNewsCatalyst,_tmpIsFavorite)
          _result.add(_item)
        }
        // The last expression of the try block is the block's value, so this list becomes the
        // emission, and the statement is closed before it is handed out.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getActiveSignals(): Flow<List<TradeSignalEntity>> {
    // Filters on the exact text ACTIVE. With SQLite's default binary comparison a status of active
    // in lower case would not match.
    val _sql: String = "SELECT * FROM trade_signals WHERE status = 'ACTIVE' ORDER BY timestamp DESC"
    // Watches the whole table, so a write to any row, including rows that are not ACTIVE, triggers
    // a new query and a new emission.
    return createFlow(__db, false, arrayOf("trade_signals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPair: Int = getColumnIndexOrThrow(_stmt, "pair")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfEntryPrice: Int = getColumnIndexOrThrow(_stmt, "entryPrice")
        val _columnIndexOfTakeProfit1: Int = getColumnIndexOrThrow(_stmt, "takeProfit1")
        val _columnIndexOfTakeProfit2: Int = getColumnIndexOrThrow(_stmt, "takeProfit2")
        val _columnIndexOfStopLoss: Int = getColumnIndexOrThrow(_stmt, "stopLoss")
        val _columnIndexOfRiskRewardRatio: Int = getColumnIndexOrThrow(_stmt, "riskRewardRatio")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPipsResult: Int = getColumnIndexOrThrow(_stmt, "pipsResult")
        val _columnIndexOfPattern: Int = getColumnIndexOrThrow(_stmt, "pattern")
        val _columnIndexOfTimeframe: Int = getColumnIndexOrThrow(_stmt, "timeframe")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "closedTimestamp")
        val _columnIndexOfExitPrice: Int = getColumnIndexOrThrow(_stmt, "exitPrice")
        val _columnIndexOfAnalysisReason: Int = getColumnIndexOrThrow(_stmt, "analysisReason")
        val _columnIndexOfTechnicalIndicators: Int = getColumnIndexOrThrow(_stmt, "technicalIndicators")
        val _columnIndexOfNewsCatalyst: Int = getColumnIndexOrThrow(_stmt, "newsCatalyst")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: MutableList<TradeSignalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TradeSignalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPair: String
          _tmpPair = _stmt.getText(_columnIndexOfPair)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpEntryPrice: Double
          _tmpEntryPrice = _stmt.getDouble(_columnIndexOfEntryPrice)
          val _tmpTakeProfit1: Double
          _tmpTakeProfit1 = _stmt.getDouble(_columnIndexOfTakeProfit1)
          val _tmpTakeProfit2: Double
          _tmpTakeProfit2 = _stmt.getDouble(_columnIndexOfTakeProfit2)
          val _tmpStopLoss: Double
          _tmpStopLoss = _stmt.getDouble(_columnIndexOfStopLoss)
          val _tmpRiskRewardRatio: String
          _tmpRiskRewardRatio = _stmt.getText(_columnIndexOfRiskRewardRatio)
          val _tmpConfidence: Int
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPipsResult: Double
          _tmpPipsResult = _stmt.getDouble(_columnIndexOfPipsResult)
          val _tmpPattern: String
          _tmpPattern = _stmt.getText(_columnIndexOfPattern)
          val _tmpTimeframe: String
          _tmpTimeframe = _stmt.getText(_columnIndexOfTimeframe)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpClosedTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfClosedTimestamp)) {
            _tmpClosedTimestamp = null
          } else {
            _tmpClosedTimestamp = _stmt.getLong(_columnIndexOfClosedTimestamp)
          }
          val _tmpExitPrice: Double?
          if (_stmt.isNull(_columnIndexOfExitPrice)) {
            _tmpExitPrice = null
          } else {
            _tmpExitPrice = _stmt.getDouble(_columnIndexOfExitPrice)
          }
          val _tmpAnalysisReason: String
          _tmpAnalysisReason = _stmt.getText(_columnIndexOfAnalysisReason)
          val _tmpTechnicalIndicators: String
          _tmpTechnicalIndicators = _stmt.getText(_columnIndexOfTechnicalIndicators)
          val _tmpNewsCatalyst: String
          _tmpNewsCatalyst = _stmt.getText(_columnIndexOfNewsCatalyst)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          _item = TradeSignalEntity(_tmpId,_tmpPair,_tmpAction,_tmpEntryPrice,_tmpTakeProfit1,_tmpTakeProfit2,_tmpStopLoss,_tmpRiskRewardRatio,_tmpConfidence,_tmpStatus,_tmpPipsResult,_tmpPattern,_tmpTimeframe,_tmpTimestamp,_tmpClosedTimestamp,_tmpExitPrice,_tmpAnalysisReason,_tmpTechnicalIndicators,_tmpNewsCatalyst,_tmpIsFavorite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getHistoricalSignals(): Flow<List<TradeSignalEntity>> {
    // Selects every row whose status is not ACTIVE, which is exactly the rows getActiveSignals
    // leaves out, since status is always written as non-null text. SQLite sorts NULL as the
    // smallest value, so under DESC the rows with no closedTimestamp come last. For example,
    // closed times 200, 100 and NULL list in that order, and rows with equal closed times fall
    // back to newest timestamp first.
    val _sql: String = "SELECT * FROM trade_signals WHERE status != 'ACTIVE' ORDER BY closedTimestamp DESC, timestamp DESC"
    return createFlow(__db, false, arrayOf("trade_signals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup and row mapping below follow the same steps as getAllSignals. Only the
        // filter and ordering differ.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPair: Int = getColumnIndexOrThrow(_stmt, "pair")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfEntryPrice: Int = getColumnIndexOrThrow(_stmt, "entryPrice")
        val _columnIndexOfTakeProfit1: Int = getColumnIndexOrThrow(_stmt, "takeProfit1")
        val _columnIndexOfTakeProfit2: Int = getColumnIndexOrThrow(_stmt, "takeProfit2")
        val _columnIndexOfStopLoss: Int = getColumnIndexOrThrow(_stmt, "stopLoss")
        val _columnIndexOfRiskRewardRatio: Int = getColumnIndexOrThrow(_stmt, "riskRewardRatio")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPipsResult: Int = getColumnIndexOrThrow(_stmt, "pipsResult")
        val _columnIndexOfPattern: Int = getColumnIndexOrThrow(_stmt, "pattern")
        val _columnIndexOfTimeframe: Int = getColumnIndexOrThrow(_stmt, "timeframe")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "closedTimestamp")
        val _columnIndexOfExitPrice: Int = getColumnIndexOrThrow(_stmt, "exitPrice")
        val _columnIndexOfAnalysisReason: Int = getColumnIndexOrThrow(_stmt, "analysisReason")
        val _columnIndexOfTechnicalIndicators: Int = getColumnIndexOrThrow(_stmt, "technicalIndicators")
        val _columnIndexOfNewsCatalyst: Int = getColumnIndexOrThrow(_stmt, "newsCatalyst")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: MutableList<TradeSignalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TradeSignalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPair: String
          _tmpPair = _stmt.getText(_columnIndexOfPair)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpEntryPrice: Double
          _tmpEntryPrice = _stmt.getDouble(_columnIndexOfEntryPrice)
          val _tmpTakeProfit1: Double
          _tmpTakeProfit1 = _stmt.getDouble(_columnIndexOfTakeProfit1)
          val _tmpTakeProfit2: Double
          _tmpTakeProfit2 = _stmt.getDouble(_columnIndexOfTakeProfit2)
          val _tmpStopLoss: Double
          _tmpStopLoss = _stmt.getDouble(_columnIndexOfStopLoss)
          val _tmpRiskRewardRatio: String
          _tmpRiskRewardRatio = _stmt.getText(_columnIndexOfRiskRewardRatio)
          val _tmpConfidence: Int
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPipsResult: Double
          _tmpPipsResult = _stmt.getDouble(_columnIndexOfPipsResult)
          val _tmpPattern: String
          _tmpPattern = _stmt.getText(_columnIndexOfPattern)
          val _tmpTimeframe: String
          _tmpTimeframe = _stmt.getText(_columnIndexOfTimeframe)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpClosedTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfClosedTimestamp)) {
            _tmpClosedTimestamp = null
          } else {
            _tmpClosedTimestamp = _stmt.getLong(_columnIndexOfClosedTimestamp)
          }
          val _tmpExitPrice: Double?
          if (_stmt.isNull(_columnIndexOfExitPrice)) {
            _tmpExitPrice = null
          } else {
            _tmpExitPrice = _stmt.getDouble(_columnIndexOfExitPrice)
          }
          val _tmpAnalysisReason: String
          _tmpAnalysisReason = _stmt.getText(_columnIndexOfAnalysisReason)
          val _tmpTechnicalIndicators: String
          _tmpTechnicalIndicators = _stmt.getText(_columnIndexOfTechnicalIndicators)
          val _tmpNewsCatalyst: String
          _tmpNewsCatalyst = _stmt.getText(_columnIndexOfNewsCatalyst)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          _item = TradeSignalEntity(_tmpId,_tmpPair,_tmpAction,_tmpEntryPrice,_tmpTakeProfit1,_tmpTakeProfit2,_tmpStopLoss,_tmpRiskRewardRatio,_tmpConfidence,_tmpStatus,_tmpPipsResult,_tmpPattern,_tmpTimeframe,_tmpTimestamp,_tmpClosedTimestamp,_tmpExitPrice,_tmpAnalysisReason,_tmpTechnicalIndicators,_tmpNewsCatalyst,_tmpIsFavorite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getSignalsForPair(pair: String): Flow<List<TradeSignalEntity>> {
    // The pair is matched exactly through a bound parameter, never pasted into the SQL text. Any
    // quote characters in the value are therefore treated as data.
    val _sql: String = "SELECT * FROM trade_signals WHERE pair = ? ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("trade_signals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind sits inside the block, so every re-run after a table change binds the same pair
        // captured by this call.
        _stmt.bindText(_argIndex, pair)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPair: Int = getColumnIndexOrThrow(_stmt, "pair")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfEntryPrice: Int = getColumnIndexOrThrow(_stmt, "entryPrice")
        val _columnIndexOfTakeProfit1: Int = getColumnIndexOrThrow(_stmt, "takeProfit1")
        val _columnIndexOfTakeProfit2: Int = getColumnIndexOrThrow(_stmt, "takeProfit2")
        val _columnIndexOfStopLoss: Int = getColumnIndexOrThrow(_stmt, "stopLoss")
        val _columnIndexOfRiskRewardRatio: Int = getColumnIndexOrThrow(_stmt, "riskRewardRatio")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPipsResult: Int = getColumnIndexOrThrow(_stmt, "pipsResult")
        val _columnIndexOfPattern: Int = getColumnIndexOrThrow(_stmt, "pattern")
        val _columnIndexOfTimeframe: Int = getColumnIndexOrThrow(_stmt, "timeframe")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "closedTimestamp")
        val _columnIndexOfExitPrice: Int = getColumnIndexOrThrow(_stmt, "exitPrice")
        val _columnIndexOfAnalysisReason: Int = getColumnIndexOrThrow(_stmt, "analysisReason")
        val _columnIndexOfTechnicalIndicators: Int = getColumnIndexOrThrow(_stmt, "technicalIndicators")
        val _columnIndexOfNewsCatalyst: Int = getColumnIndexOrThrow(_stmt, "newsCatalyst")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: MutableList<TradeSignalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TradeSignalEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPair: String
          _tmpPair = _stmt.getText(_columnIndexOfPair)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpEntryPrice: Double
          _tmpEntryPrice = _stmt.getDouble(_columnIndexOfEntryPrice)
          val _tmpTakeProfit1: Double
          _tmpTakeProfit1 = _stmt.getDouble(_columnIndexOfTakeProfit1)
          val _tmpTakeProfit2: Double
          _tmpTakeProfit2 = _stmt.getDouble(_columnIndexOfTakeProfit2)
          val _tmpStopLoss: Double
          _tmpStopLoss = _stmt.getDouble(_columnIndexOfStopLoss)
          val _tmpRiskRewardRatio: String
          _tmpRiskRewardRatio = _stmt.getText(_columnIndexOfRiskRewardRatio)
          val _tmpConfidence: Int
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPipsResult: Double
          _tmpPipsResult = _stmt.getDouble(_columnIndexOfPipsResult)
          val _tmpPattern: String
          _tmpPattern = _stmt.getText(_columnIndexOfPattern)
          val _tmpTimeframe: String
          _tmpTimeframe = _stmt.getText(_columnIndexOfTimeframe)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpClosedTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfClosedTimestamp)) {
            _tmpClosedTimestamp = null
          } else {
            _tmpClosedTimestamp = _stmt.getLong(_columnIndexOfClosedTimestamp)
          }
          val _tmpExitPrice: Double?
          if (_stmt.isNull(_columnIndexOfExitPrice)) {
            _tmpExitPrice = null
          } else {
            _tmpExitPrice = _stmt.getDouble(_columnIndexOfExitPrice)
          }
          val _tmpAnalysisReason: String
          _tmpAnalysisReason = _stmt.getText(_columnIndexOfAnalysisReason)
          val _tmpTechnicalIndicators: String
          _tmpTechnicalIndicators = _stmt.getText(_columnIndexOfTechnicalIndicators)
          val _tmpNewsCatalyst: String
          _tmpNewsCatalyst = _stmt.getText(_columnIndexOfNewsCatalyst)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          _item = TradeSignalEntity(_tmpId,_tmpPair,_tmpAction,_tmpEntryPrice,_tmpTakeProfit1,_tmpTakeProfit2,_tmpStopLoss,_tmpRiskRewardRatio,_tmpConfidence,_tmpStatus,_tmpPipsResult,_tmpPattern,_tmpTimeframe,_tmpTimestamp,_tmpClosedTimestamp,_tmpExitPrice,_tmpAnalysisReason,_tmpTechnicalIndicators,_tmpNewsCatalyst,_tmpIsFavorite)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read: performSuspending is told the call is read-only and needs no transaction.
   * Nothing re-runs when the table later changes.
   */
  public override suspend fun getSignalById(id: Long): TradeSignalEntity? {
    val _sql: String = "SELECT * FROM trade_signals WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a long into the single placeholder, so only a row with exactly that
        // id can match.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPair: Int = getColumnIndexOrThrow(_stmt, "pair")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfEntryPrice: Int = getColumnIndexOrThrow(_stmt, "entryPrice")
        val _columnIndexOfTakeProfit1: Int = getColumnIndexOrThrow(_stmt, "takeProfit1")
        val _columnIndexOfTakeProfit2: Int = getColumnIndexOrThrow(_stmt, "takeProfit2")
        val _columnIndexOfStopLoss: Int = getColumnIndexOrThrow(_stmt, "stopLoss")
        val _columnIndexOfRiskRewardRatio: Int = getColumnIndexOrThrow(_stmt, "riskRewardRatio")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPipsResult: Int = getColumnIndexOrThrow(_stmt, "pipsResult")
        val _columnIndexOfPattern: Int = getColumnIndexOrThrow(_stmt, "pattern")
        val _columnIndexOfTimeframe: Int = getColumnIndexOrThrow(_stmt, "timeframe")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "closedTimestamp")
        val _columnIndexOfExitPrice: Int = getColumnIndexOrThrow(_stmt, "exitPrice")
        val _columnIndexOfAnalysisReason: Int = getColumnIndexOrThrow(_stmt, "analysisReason")
        val _columnIndexOfTechnicalIndicators: Int = getColumnIndexOrThrow(_stmt, "technicalIndicators")
        val _columnIndexOfNewsCatalyst: Int = getColumnIndexOrThrow(_stmt, "newsCatalyst")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _result: TradeSignalEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPair: String
          _tmpPair = _stmt.getText(_columnIndexOfPair)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpEntryPrice: Double
          _tmpEntryPrice = _stmt.getDouble(_columnIndexOfEntryPrice)
          val _tmpTakeProfit1: Double
          _tmpTakeProfit1 = _stmt.getDouble(_columnIndexOfTakeProfit1)
          val _tmpTakeProfit2: Double
          _tmpTakeProfit2 = _stmt.getDouble(_columnIndexOfTakeProfit2)
          val _tmpStopLoss: Double
          _tmpStopLoss = _stmt.getDouble(_columnIndexOfStopLoss)
          val _tmpRiskRewardRatio: String
          _tmpRiskRewardRatio = _stmt.getText(_columnIndexOfRiskRewardRatio)
          val _tmpConfidence: Int
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPipsResult: Double
          _tmpPipsResult = _stmt.getDouble(_columnIndexOfPipsResult)
          val _tmpPattern: String
          _tmpPattern = _stmt.getText(_columnIndexOfPattern)
          val _tmpTimeframe: String
          _tmpTimeframe = _stmt.getText(_columnIndexOfTimeframe)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpClosedTimestamp: Long?
          if (_stmt.isNull(_columnIndexOfClosedTimestamp)) {
            _tmpClosedTimestamp = null
          } else {
            _tmpClosedTimestamp = _stmt.getLong(_columnIndexOfClosedTimestamp)
          }
          val _tmpExitPrice: Double?
          if (_stmt.isNull(_columnIndexOfExitPrice)) {
            _tmpExitPrice = null
          } else {
            _tmpExitPrice = _stmt.getDouble(_columnIndexOfExitPrice)
          }
          val _tmpAnalysisReason: String
          _tmpAnalysisReason = _stmt.getText(_columnIndexOfAnalysisReason)
          val _tmpTechnicalIndicators: String
          _tmpTechnicalIndicators = _stmt.getText(_columnIndexOfTechnicalIndicators)
          val _tmpNewsCatalyst: String
          _tmpNewsCatalyst = _stmt.getText(_columnIndexOfNewsCatalyst)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          _result = TradeSignalEntity(_tmpId,_tmpPair,_tmpAction,_tmpEntryPrice,_tmpTakeProfit1,_tmpTakeProfit2,_tmpStopLoss,_tmpRiskRewardRatio,_tmpConfidence,_tmpStatus,_tmpPipsResult,_tmpPattern,_tmpTimeframe,_tmpTimestamp,_tmpClosedTimestamp,_tmpExitPrice,_tmpAnalysisReason,_tmpTechnicalIndicators,_tmpNewsCatalyst,_tmpIsFavorite)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows in trade_signals at the moment of the call.
   */
  public override suspend fun getSignalCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM trade_signals"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, even on an empty table, where it is 0. The else
        // branch only gives the same 0 should no row come back.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the only column, at index 0. It is read as a long and narrowed to Int
          // like confidence.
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

  /**
   * Changes only the isFavorite column of one row and leaves every other column as it was, unlike
   * updateSignal, which rewrites all twenty. It runs as a write inside a transaction, and an id
   * with no row is a silent no-op.
   */
  public override suspend fun updateFavorite(
    id: Long,
    isFav: Boolean,
  ) {
    val _sql: String = "UPDATE trade_signals SET isFavorite = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Uses the same 1 or 0 encoding as the adapters, so the readers decode it the same way.
        val _tmp: Int = if (isFav) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step runs the UPDATE. Its result is not checked, because an UPDATE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. An unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteSignal(id: Long) {
    val _sql: String = "DELETE FROM trade_signals WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Executes the DELETE. How many rows it removed is not reported back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column here is bound and read with
   * plain text, long or double calls, plus the 1 or 0 boolean encoding.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
