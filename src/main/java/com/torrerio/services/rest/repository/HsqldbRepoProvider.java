/*
 * Stores objects as JSON rows in an HSQLDB server, one table per group, through two DBCP pools:
 * one for the current database smcaches and one for smcaches_previous. init must succeed first,
 * because every public operation except destroy calls checkAvailable and throws while the provider
 * is unavailable. Writes (save, update, remove) touch only the current database, while get falls
 * back to the previous one when the current one has no row. A group's table is created on demand
 * when an insert fails because the table is missing. Map entries inside ParamResultEntity values
 * are wrapped with CollectionBox or EnumBox before serialization and unwrapped after parsing.
 */
package com.torrerio.services.rest.repository;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.repository.RepositorySetting;
import com.torrerio.services.repository.RepositoryType;
import com.torrerio.services.rest.ParamResultEntity;
import com.torrerio.services.util.FastJSONUtils;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.SQLiteUtil;
import com.torrerio.services.util.Tool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.cal10n.LocLogger;

public class HsqldbRepoProvider implements RepositoryProvider {
	/**
	 * Caps how many rows getAllStatusObject and getAllStatusKeys return, and sizes the cache built
	 * by createCache.
	 */
	private static final int maxRows = 50;

	private static final String tableNamePlaceholder = "{tableName}";

	private static final LocLogger logger = LogUtil
			.getLocLogger(HsqldbRepoProvider.class);

	/**
	 * Sentinel that get substitutes for a missing row before translating it back to null.
	 */
	private static final String nullValueMarker = "null_value_while_load_cache";

	/**
	 * Lower-cased names of the PUBLIC tables, loaded in init and extended by createTable.
	 */
	private volatile List<String> tableNames = Lists.newArrayList();

	/**
	 * Monitor held in save while a missing group table is created.
	 */
	private volatile Object lock = new Object();

	private DBCPDataSourceFactory dataSourceFactory;

	private BasicDataSource dataSource;

	/**
	 * Pool for the database named smcaches_previous; get consults it only when the current pool
	 * has no row for the id.
	 */
	private BasicDataSource previousDataSource;

	private HsqldbRepoProviderDaemon daemon;

	private int port;

	private boolean available;

	private String host;

	@Override
	public boolean init(RepositorySetting setting) {
		return init(setting, null, null);
	}

	/**
	 * 可注入数据源工厂和守护进程
	 */
	protected boolean init(RepositorySetting setting,
			DBCPDataSourceFactory dsFactory, HsqldbRepoProviderDaemon daemon) {
		// Rejects any other setting type before reading fields, and fills in a missing type so the
		// caller's setting object records Hsqldb.
		if (setting instanceof HsqldbRepoSetting) {
			HsqldbRepoSetting hsSetting = (HsqldbRepoSetting) setting;
			if (hsSetting.type == null) {
				hsSetting.type = RepositoryType.Hsqldb;
			}
		} else {
			throw new IllegalArgumentException(
					"HSQLRepoProvider  only support HSQLRepoSetting");
		}
		HsqldbRepoSetting hsSetting = (HsqldbRepoSetting) setting;
		port = hsSetting.port;
		
		// port 可能为 0，此时使用默认端口
		if (port <= 0) {
			port = HsqldbRepoSetting.defaultPort();
		}
		
		host = hsSetting.host;
		if (StringUtils.isEmpty(host)) {
			host = HsqldbRepoSetting.defaultHost();
		}
		
		// The embedded server is started only when the setting asks for it; otherwise the pools
		// connect to whatever is listening at host and port. An injected daemon replaces the one
		// built from the port and output path.
		if (hsSetting.startServer) {
			if (daemon != null) {
				this.daemon = daemon;
			} else {
	            this.daemon = new HsqldbRepoProviderDaemon(port, hsSetting.outputpath);
			}
			this.daemon.start();
		}
		if (dsFactory != null) {
			dataSourceFactory = dsFactory;
		} else {
			// Default pool per database: two connections opened up front and kept idle, at most
			// five active, idle ones tested in batches of three every 30 seconds, and connections
			// not returned for 180 seconds reclaimed.
			dataSourceFactory = new DBCPDataSourceFactory() {

				@Override
				public BasicDataSource newDataSource(String dbName) {
					BasicDataSource bds = new BasicDataSource();
					bds.setDriverClassName("org.hsqldb.jdbcDriver");
					bds.setDefaultAutoCommit(true);

					bds.setInitialSize(2);
					bds.setMaxActive(5);
					bds.setMaxIdle(2);
					bds.setMinIdle(2);
					bds.setRemoveAbandoned(true);
					bds.setRemoveAbandonedTimeout(180);
					bds.setUrl(HsqldbRepoUtils.getURL(host, port, dbName));
					
					bds.setUsername("SA");
					bds.setPassword("");

					bds.setTestWhileIdle(true);
					bds.setTimeBetweenEvictionRunsMillis(30000);
					bds.setNumTestsPerEvictionRun(3);
					return bds;
				}
			};
		}
		// These database names must match the ones the daemon registers on the server.
		dataSource = createDataSource("smcaches");
		previousDataSource = createDataSource("smcaches_previous");
		// The provider becomes available only when a connection can be opened and the table list
		// loads; loadTableNames closes this connection itself.
		Connection connection = tryGetConnection();
		if (connection != null) {
			boolean success = loadTableNames(connection);
			if (success) {
				available = true;
			}
		}
		return available;
	}

	/**
	 * Saves obj under id in the group's table with an expiry of holdTime seconds from now. A
	 * ParamResultEntity is replaced by an encoded copy first, so the caller's object is left
	 * unchanged. If the insert fails because the table is missing, the table is created under lock
	 * and the insert is retried once on the same connection. Any other failure, including a second
	 * insert of an existing id (the primary key), returns false.
	 */
	@Override
	public boolean save(String groupId, String id, Object obj, int holdTime) {
		if (obj instanceof ParamResultEntity) {
			obj = encodeParamResultEntity((ParamResultEntity) obj);
		}
		checkAvailable();
		Connection connection = null;
		try {
			connection = getConnection();
			return insertValue(connection, groupId, id, obj, holdTime);
		} catch (SQLException e) {
			if (!isTableNotFound(groupId, e)) {
				return false;
			}
			synchronized (lock) {
				if (!tableExists()) {
					createTable(connection, groupId);
				}
			}
			try {
				return insertValue(connection, groupId, id, obj, holdTime);
			} catch (SQLException e1) {
				return false;
			}
		} finally {
			SQLiteUtil.closeQuietly(connection);
		}
	}

	/**
	 * Builds a new entity whose map-valued parameter and result are re-created with wrapped
	 * entries; non-map fields are shared with the input.
	 */
	protected ParamResultEntity encodeParamResultEntity(ParamResultEntity obj) {
		if (obj == null) {
			return null;
		}
		ParamResultEntity ret = new ParamResultEntity();
		if (obj.arithParamObj instanceof Map) {
			ret.arithParamObj = encodeMap((Map<Object, Object>) obj.arithParamObj);
		} else {
			ret.arithParamObj = obj.arithParamObj;
		}
		if (obj.arithResultObj instanceof Map) {
			ret.arithResultObj = encodeMap((Map<Object, Object>) obj.arithResultObj);
		} else {
			ret.arithResultObj = obj.arithResultObj;
		}
		return ret;
	}

	protected void decodeParamResultEntity(ParamResultEntity obj) {
		if (obj == null) {
			return;
		}
		if (obj.arithParamObj instanceof Map) {
			obj.arithParamObj = decodeMap((Map<Object, Object>) obj.arithParamObj);
		}
		if (obj.arithResultObj instanceof Map) {
			obj.arithResultObj = decodeMap((Map<Object, Object>) obj.arithResultObj);
		}
	}

	/**
	 * Collection wrapping is checked before enum wrapping, so a key or value wrapped by
	 * CollectionBox is then tested against EnumBox.suitable in its wrapped form.
	 */
	private Map<Object, Object> encodeMap(Map<Object, Object> map) {
		Map<Object, Object> ret = Maps.newHashMap();
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (CollectionBox.suitable(key)) {
				key = CollectionBox.from(key);
			}
			if (CollectionBox.suitable(value)) {
				value = CollectionBox.from(value);
			}
			if (EnumBox.suitable(key)) {
				key = EnumBox.from(key);
			}
			if (EnumBox.suitable(value)) {
				value = EnumBox.from(value);
			}
			ret.put(key, value);
		}
		return ret;
	}

	/**
	 * Unwraps entries produced by encodeMap into a new map, testing CollectionBox before EnumBox.
	 */
	private Map<Object, Object> decodeMap(Map<Object, Object> map) {
		Map<Object, Object> ret = Maps.newHashMap();
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key instanceof CollectionBox) {
				key = ((CollectionBox) key).to();
			}
			if (value instanceof CollectionBox) {
				value = ((CollectionBox) value).to();
			}
			if (key instanceof EnumBox) {
				key = ((EnumBox) key).to();
			}
			if (value instanceof EnumBox) {
				value = ((EnumBox) value).to();
			}
			ret.put(key, value);
		}
		return ret;
	}

	/**
	 * Replaces value and type of an existing row. Returns false when no row has the id or the SQL
	 * fails, and never creates the table.
	 */
	@Override
	public boolean update(String groupId, String id, Object toUpdate) {
		checkAvailable();
		Connection connection = null;
		try {
			connection = getConnection();
			return updateValue(connection, groupId, id, toUpdate);
		} catch (SQLException e) {
			return false;
		} finally {
			SQLiteUtil.closeQuietly(connection);
		}
	}

	/**
	 * Returns true even when no row matched the id; returns false only when the delete throws, for
	 * example for a group whose table does not exist.
	 */
	@Override
	public boolean remove(String groupId, String id) {
		checkAvailable();
		PreparedStatement statement = null;
		Connection connection = null;
		try {
			connection = getConnection();
			statement = connection
					.prepareStatement(withTableName("delete from {tableName} where id = ?;",
							groupId));
			statement.setString(1, id);
			statement.executeUpdate();
		} catch (SQLException e) {
			return false;
		} finally {
			SQLiteUtil.closeQuietly(statement);
			SQLiteUtil.closeQuietly(connection);
		}
		return true;
	}

	/**
	 * Goes through get, so a row found only in the previous database also counts.
	 */
	@Override
	public boolean contain(String groupId, String id) {
		checkAvailable();
		return get(groupId, id) != null;
	}

	/**
	 * Reads at most maxRows rows from the current database only. A missing table yields an empty
	 * map, and other SQL errors become IllegalStateException.
	 */
	@Override
	public Map<String, Object> getAllStatusObject(String groupId) {
		checkAvailable();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = getConnection();
			statement = connection
					.prepareStatement(withTableName("select id ,value ,type from {tableName};",
							groupId));
			resultSet = statement.executeQuery();
			Map<String, Object> objects = Maps.newHashMap();
			int count = 0;
			// Testing count after next() stops collection at maxRows entries, e.g. 50 of a 120-row
			// table.
			while (resultSet.next() && count < maxRows) {
				objects.put(resultSet.getString(1),
						readValue(resultSet, 2, 3));
				count++;
			}
			return objects;
		} catch (SQLException e) {
			if (isTableNotFound(groupId, e)) {
				return Maps.newHashMap();
			} else {
				throw new IllegalStateException("SQLException ", e);
			}
		} finally {
			SQLiteUtil.closeQuietly(resultSet);
			SQLiteUtil.closeQuietly(statement);
			SQLiteUtil.closeQuietly(connection);
		}
	}

	@Override
	public List<String> getAllStatusKeys(String groupId) {
		checkAvailable();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = getConnection();
			statement = connection
					.prepareStatement(withTableName("select id from {tableName};",
							groupId));
			resultSet = statement.executeQuery();
			List<String> keys = Lists.newArrayList();
			int count = 0;
			while (resultSet.next() && count < maxRows) {
				keys.add(resultSet.getString(1));
				count++;
			}
			return keys;
		} catch (SQLException e) {
			if (isTableNotFound(groupId, e)) {
				return Lists.newArrayList();
			} else {
				throw new IllegalStateException("SQLException ", e);
			}
		} finally {
			SQLiteUtil.closeQuietly(resultSet);
			SQLiteUtil.closeQuietly(statement);
			SQLiteUtil.closeQuietly(connection);
		}
	}

	/**
	 * Looks up the current database, then the previous one; a miss in both goes through the marker
	 * and comes back as null.
	 */
	@Override
	public Object get(String groupId, String id) {
		checkAvailable();
		Object result = queryValue(dataSource, groupId, id);
		if (result == null) {
			result = queryValue(previousDataSource, groupId, id);
		}
		Object ret = (result == null) ? nullValueMarker : result;
		return isNullValue(ret) ? null : ret;
	}

	/**
	 * Afterwards the provider reports unavailable, so further calls fail in checkAvailable.
	 */
	@Override
	public void destroy() {
		closeDataSources();
		shutdownDaemon();
		stopDaemon();
		available = false;
	}

	protected BasicDataSource getDatasoruce() {
		return dataSource;
	}

	protected BasicDataSource getDatasoruce_previous() {
		return previousDataSource;
	}

	protected HsqldbRepoProviderDaemon getDaemon() {
		return daemon;
	}

	protected int getPort() {
		return port;
	}

	protected boolean isAvaliable() {
		return available;
	}

	private void stopDaemon() {
		if (daemon != null) {
			daemon.stop();
			daemon = null;
		}
	}

	private BasicDataSource createDataSource(String dbName) {
		return dataSourceFactory.newDataSource(dbName);
	}

	/**
	 * Cache of up to 100 entries with initial capacity 50, dropping entries after five minutes
	 * without access.
	 */
	private Cache<String, Object> createCache() {
		return CacheBuilder.newBuilder().initialCapacity(maxRows)
				.maximumSize(2 * maxRows).expireAfterAccess(5, TimeUnit.MINUTES)
				.concurrencyLevel(4).build();
	}

	private boolean tableExists() {
		return false;
	}

	private void shutdownDaemon() {
		if (daemon != null) {
			daemon.stop();
			daemon = null;
		}
	}

	private void closeDataSources() {
		if (dataSource != null) {
			try {
				dataSource.close();
			} catch (SQLException e) {
				logger.debug("HsqldbRepoProvider.closeDataSources SQLException", e);
			}
			dataSource = null;
		}
		if (previousDataSource != null) {
			try {
				previousDataSource.close();
			} catch (SQLException e) {
				return;
			}
			previousDataSource = null;
		}
	}

	/**
	 * Recognises HSQLDB's missing-object message by the text "object not found" plus the group
	 * name, either upper-cased or as given, since withTableName quotes the upper-cased name.
	 */
	private boolean isTableNotFound(String groupId, SQLException e) {
		if (e.getMessage().contains("object not found")
				&& (e.getMessage().contains(groupId.toUpperCase()) || e
						.getMessage().contains(groupId))) {
			return true;
		}
		return false;
	}

	/**
	 * get calls this for both pools, passing in the source so the same query runs against the
	 * current or the previous database. Returns null when the row or the table is missing.
	 */
	private Object queryValue(DataSource source, String tableName, String id) {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = source.getConnection();
			statement = connection
					.prepareStatement(withTableName("select value ,type from {tableName} where id = ?;",
							tableName));
			statement.setString(1, id);
			resultSet = statement.executeQuery();
			return resultSet.next() ? readValue(resultSet, 1, 2) : null;
		} catch (SQLException e) {
			if (isTableNotFound(tableName, e)) {
				return null;
			} else {
				throw new IllegalStateException("SQLException ", e);
			}
		} finally {
			SQLiteUtil.closeQuietly(resultSet);
			SQLiteUtil.closeQuietly(statement);
			SQLiteUtil.closeQuietly(connection);
		}
	}

	/**
	 * The type column holds the stored object's class name, which is used to parse the JSON back
	 * into that class. An unloadable class is logged and yields null, which callers treat as a
	 * missing row.
	 */
	Object readValue(ResultSet rs, int valueIndex, int typeIndex)
			throws SQLException {
		String value = rs.getString(valueIndex);
		String className = rs.getString(typeIndex);
		Class<?> clazz = loadClassByName(className);
		if (clazz == null) {
			logger.debug("type "
					+ className
					+ " not found on parsing json data to object in HsqldbRepoProvider ");
			return null;
		}
		Object result = parseJson(value, clazz);
		// A top-level CollectionBox written by insertValue is unwrapped here, and a
		// ParamResultEntity has its maps decoded in place.
		if (result instanceof CollectionBox) {
			result = ((CollectionBox) result).to();
		} else if (result instanceof ParamResultEntity) {
			decodeParamResultEntity((ParamResultEntity) result);
		}
		return result;
	}

	private Class<?> loadClassByName(String className) {
		return Tool.safeClassForName(className);
	}

	private boolean isNullValue(Object obj) {
		return nullValueMarker.equals(obj);
	}

	private String combineKey(String groupId, String id) {
		return groupId + "_" + id;
	}

	private Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	private Connection tryGetConnection() {
		try {
			return getConnection();
		} catch (SQLException e) {
			return null;
		}
	}

	private void checkAvailable() {
		if (!available) {
			throw new IllegalStateException("hsqldb repository not avaliable");
		}
	}

	/**
	 * Reads PUBLIC table names from the third column of information_schema.tables and swaps in the
	 * new list as a whole. Closes the given connection in every case, so the caller must not reuse
	 * it.
	 */
	private boolean loadTableNames(Connection connection) {
		Statement statement = null;
		ResultSet rs = null;
		try {
			statement = connection.createStatement();
			rs = statement
					.executeQuery("select * from information_schema.tables where table_schema = 'PUBLIC'");
			List<String> names = Lists.newArrayList();
			while (rs.next()) {
				String tableName = rs.getString(3);
				if (!StringUtils.isEmpty(tableName)) {
					names.add(tableName.toLowerCase());
				}
			}
			tableNames = names;
		} catch (SQLException e) {
			logger.debug("HsqldbRepoProvider.initTableNames SQLException", e);
			return false;
		} finally {
			SQLiteUtil.closeQuietly(rs);
			SQLiteUtil.closeQuietly(statement);
			SQLiteUtil.closeQuietly(connection);
		}
		return true;
	}

	/**
	 * Lets SQLException reach save so that a missing table can be detected there.
	 */
	private boolean insertValue(Connection connection, String groupId,
			String id, Object obj, int holdTime) throws SQLException {
		PreparedStatement statement = null;
		try {
			Object finalObj = obj;
			// When the object is wrapped, the type column records the wrapper's class, which is
			// how readValue knows to unwrap it.
			if (CollectionBox.suitable(obj)) {
				finalObj = CollectionBox.from(obj);
			}
			statement = connection
					.prepareStatement(withTableName("insert into {tableName}(id,value,type,exprietime) values(?,?,?,?);",
							groupId));
			statement.setString(1, id);
			statement.setString(2, toJson(finalObj));
			statement.setString(3, finalObj.getClass().getName());
			statement.setLong(4, computeExpireTime(holdTime));
			statement.executeUpdate();
			tryCommit(connection);
			return true;
		} finally {
			SQLiteUtil.closeQuietly(statement);
		}
	}

	/**
	 * Expiry in epoch milliseconds; the long multiplier keeps large holdTime values from
	 * overflowing int, e.g. holdTime 3600 gives now + 3,600,000 ms.
	 */
	private long computeExpireTime(int holdTime) {
		return System.currentTimeMillis() + holdTime * 1000L;
	}

	private boolean updateValue(Connection connection, String groupId,
			String id, Object toUpdate) {
		PreparedStatement statement = null;
		try {
			statement = connection
					.prepareStatement(withTableName("update {tableName} set value = ?, type = ? where id = ?;",
							groupId));
			// Parameters are bound by index, not by order: 1 is value, 2 is type, and 3 is the id
			// in the where clause.
			statement.setString(3, id);
			statement.setString(1, toJson(toUpdate));
			statement.setString(2, toUpdate.getClass().getName());
			// Zero updated rows means the id was absent.
			if (statement.executeUpdate() == 0) {
				return false;
			}
		} catch (SQLException e) {
			return false;
		} finally {
			SQLiteUtil.closeQuietly(statement);
		}
		return true;
	}

	/**
	 * Creates a CACHED table with an id primary key of up to 70 characters. Because of "if not
	 * exists", a table already created by another connection is not an error. The commit in
	 * finally runs even when creation failed.
	 */
	private boolean createTable(Connection connection, String groupId) {
		PreparedStatement statement = null;
		try {
			statement = connection
					.prepareStatement(withTableName("create cached table if not exists  {tableName}(id varchar(70) primary key ,value longvarchar, type varchar(64),exprietime bigint )",
							groupId));
			statement.executeUpdate();
		} catch (SQLException e) {
			logger.debug("HsqldbRepoProvider.createTable SQLException", e);
			return false;
		} finally {
			SQLiteUtil.closeQuietly(statement);
			tryCommit(connection);
		}
		// Recorded lower-cased to match the names loadTableNames stores.
		tableNames.add(groupId.toLowerCase());
		return true;
	}

	/**
	 * Upper-cases the group name with the English locale, doubles any embedded quote and wraps the
	 * result in quotes, e.g. group ab"c becomes "AB""C" in place of the placeholder.
	 */
	private String withTableName(String sql, String groupId) {
		String quoted = "\"" + groupId.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
		return sql.replace(tableNamePlaceholder, quoted);
	}

	/**
	 * Commit failures are logged and swallowed, so they never change the caller's result.
	 */
	private void tryCommit(Connection connection) {
		try {
			connection.commit();
		} catch (SQLException e) {
			logger.debug("HsqldbRepoProvider.tryCommit SQLException", e);
		}
	}

	private String toJson(Object obj) {
		return FastJSONUtils.toFastJson(obj, true);
	}

	private <T> T parseJson(String json, Class<T> valueType) {
		return FastJSONUtils.parse(json, valueType);
	}

	interface DBCPDataSourceFactory {
		BasicDataSource newDataSource(String dbName);
	}
}
