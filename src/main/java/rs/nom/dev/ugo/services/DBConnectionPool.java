/*
 * Builds one MariaDB pooled data source, from the db.* local settings, when the enum is first
 * used, so that the timer tasks and backups share its dbName and connections.
 */
package rs.nom.dev.ugo.services;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbPoolDataSource;

import rs.nom.dev.ugo.UgoConfig;
import rs.nom.dev.ugo.gui.UgoDesktop;

/** The pooled connections to the database of the local settings, or to UgoDesktop.db_name when given. */
public enum DBConnectionPool {
	INSTANCE;

	public final String dbName = UgoDesktop.db_name != null ? UgoDesktop.db_name : UgoConfig.read("db.name");
	public final DataSource connectionPool;

	DBConnectionPool() {
		try {
			connectionPool = new MariaDbPoolDataSource("jdbc:mariadb://" + UgoConfig.read("db.host") + ":"
					+ UgoConfig.read("db.port") + "/" + dbName + "?user=" + UgoConfig.read("db.user") + "&password="
					+ UgoConfig.read("db.password"));
		} catch (SQLException ex) {
			// A pool that can't be created fails the enum's initialisation, so every later use
			// fails too.
			throw new IllegalStateException(ex);
		}
	}
}
