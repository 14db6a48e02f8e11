package br.com.alritor.dao;

import android.database.sqlite.SQLiteDatabase;

/** In charge of migrating a database schema from one version to a newer version. */
public interface Migration {

	/**
	 * @return The previous migration
	 */
	public Migration getPreviousMigration();

	/**
	 * The target version for migration to be applied. Eg 3 for a 2 -> 3
	 * migration
	 */
	public int getTargetVersion();

	/**
	 * The old schema version from which this migration migrates. Eg 2 for a 2
	 * -> 3 migration.
	 */
	public int getMigratedVersion();

	/**
	 * Applies changes to migrate the given database schema from version
	 * {@link #getMigratedVersion()} to {@link #getTargetVersion()}.
	 * 
	 * @param db
	 *            The database to migrate.
	 * @return The updated version of the database schema.
	 */
	public int applyMigration(SQLiteDatabase db, int version);
}
