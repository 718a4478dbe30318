package com.garvevik.fbalbum.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.garvevik.fbalbum.R;
import com.garvevik.fbalbum.domain.Account;
import com.garvevik.fbalbum.domain.AccountFile;
import com.garvevik.fbalbum.domain.FileDetail;
import com.garvevik.fbalbum.domain.SecureFile;
import com.garvevik.fbalbum.domain.Tag;

import java.sql.SQLException;

/**
 * Database helper class used to manage the creation and upgrading of the database. This class also provides the DAOs used by the other classes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DATABASE_NAME = "album.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 5;

	// the DAO objects we use to access the tables
	private RuntimeExceptionDao<SecureFile, Integer> secureFileDao = null;
	/**
	 * Each DAO is created on first request and then reused.
	 */
	private RuntimeExceptionDao<Account, Integer> accountDao = null;
	private RuntimeExceptionDao<Tag, Integer> tagDao = null;
	private RuntimeExceptionDao<FileDetail, Integer> fileDetailDao = null;
	private RuntimeExceptionDao<AccountFile, Integer> accountFileDao = null;
		
	// current user
	public static Account account = null;

	//tag
	public static int currentGroupId;
	
	public DatabaseHelper(Context context) {
		// Table configuration is read from R.raw.ormlite_config, so that resource must match the
		// domain classes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		Log.e("onCreate","onCreate");
		// The helper callback cannot throw SQLException, so a failure is rethrown as a
		// RuntimeException.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			// All five tables are created together on first open of album.db.
			TableUtils.createTable(connectionSource, Account.class);
			TableUtils.createTable(connectionSource, SecureFile.class);
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTable(connectionSource, AccountFile.class);
			TableUtils.createTable(connectionSource, FileDetail.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Any version change drops every table and rebuilds it empty, so all stored accounts,
		// files and tags are lost. Raising DATABASE_VERSION alone triggers this.
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// The true flag ignores errors, so a table that does not exist does not stop the
			// rebuild.
			TableUtils.dropTable(connectionSource, Account.class, true);
			TableUtils.dropTable(connectionSource, SecureFile.class, true);
			TableUtils.dropTable(connectionSource, Tag.class, true);
			TableUtils.dropTable(connectionSource, FileDetail.class, true);
			TableUtils.dropTable(connectionSource, AccountFile.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns the Database Access Objects (DAO) for the domain classes. Each is created on first use and cached afterwards.	 */
	
	public RuntimeExceptionDao<Account , Integer> getAccountDao() {
		if (accountDao == null) {
			accountDao = getRuntimeExceptionDao(Account.class);
		}
		return accountDao;
	}
	
	public RuntimeExceptionDao<SecureFile , Integer> getSecureFileDao() {
		if (secureFileDao == null) {
			secureFileDao = getRuntimeExceptionDao(SecureFile.class);
		}
		return secureFileDao;
	}
	
	public RuntimeExceptionDao<AccountFile, Integer> getAccountFileDao() {
		if (accountFileDao == null) {
			accountFileDao = getRuntimeExceptionDao(AccountFile.class);
		}
		return accountFileDao;
	}
	
	public RuntimeExceptionDao<Tag , Integer> getTagDao() {
		if (tagDao == null) {
			tagDao = getRuntimeExceptionDao(Tag.class);
		}
		return tagDao;
	}
	
	public RuntimeExceptionDao<FileDetail, Integer> getFileDetailDao() {
		if (fileDetailDao == null) {
			fileDetailDao = getRuntimeExceptionDao(FileDetail.class);
		}
		return fileDetailDao;
	}

	/**
	 * Close the database connections.
	 */
	@Override
	public void close() {
		super.close();	
	}

}
