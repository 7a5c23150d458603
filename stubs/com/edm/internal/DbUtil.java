/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: runs SQL on the metadata database over JDBC.
 * Settings (system property, else environment variable, else this machine):
 * perseus.db.url / PERSEUS_DB_URL, perseus.db.user / PERSEUS_DB_USER, perseus.db.password / PERSEUS_DB_PASSWORD.
 */
package com.edm.internal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class DbUtil {

	static String setting(String property, String variable, String fallback) {
		String value = System.getProperty(property, System.getenv(variable));
		return value != null ? value : fallback;
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(
				setting("perseus.db.url", "PERSEUS_DB_URL", "jdbc:mariadb://127.0.0.1:3306/perseus"),
				setting("perseus.db.user", "PERSEUS_DB_USER", "perseus"),
				setting("perseus.db.password", "PERSEUS_DB_PASSWORD", "perseus"));
	}

	private static PreparedStatement prepare(Connection connection, String sql, LinkedHashMap<Integer, Object> params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		if (params != null) {
			for (Map.Entry<Integer, Object> param : params.entrySet()) {
				statement.setObject(param.getKey(), param.getValue());
			}
		}
		return statement;
	}

	/** The rows of a query, each a map of column label to value; a failing query throws. */
	public static List<Map<String, Object>> getQueryResult(LogBack logger, String sql, LinkedHashMap<Integer, Object> params) {
		try (Connection connection = connect();
				PreparedStatement statement = prepare(connection, sql, params);
				ResultSet rs = statement.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Runs an update and answers the number of rows it changed. */
	public static int execUpdateSQL(Logger logger, Logger fileLogger, int taskId, int attemptNo, int stepNo, String stepDetail,
			String sql, LinkedHashMap<Integer, Object> params) throws SQLException {
		try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
			int count = statement.executeUpdate();
			logger.info(taskId + "," + attemptNo + "," + stepNo + "," + stepDetail + "," + count + " rows");
			return count;
		}
	}
}
