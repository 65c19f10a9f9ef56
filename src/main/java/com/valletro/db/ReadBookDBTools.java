/*
 * Keeps a SQLite database with two tables: a bookshelf and the content items of imported books.
 * Each table is built from a fixed array of column names, and that order also decides how insert
 * and query line up values. Callers add rows with addBookCaseBook and addBookContenItem, whose
 * string arguments are matched to the column arrays by position. A book is read back with
 * qureadAllArticle as one map per row, keyed by column name, in insertion order. onCreate runs
 * only when the database file does not exist yet, so an existing database keeps the columns it was
 * created with.
 */
package com.valletro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valletro.tools.AppConstans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 书架与书籍内容的数据库
 */
public class ReadBookDBTools extends SQLiteOpenHelper implements AppConstans {
	private static final String BOOK_CASE = "book_case";
	private static final String BOOK_CONTENT = "book_content";
	/**
	 * Order matters here: insert pairs the i-th argument with the i-th name, and createTable adds
	 * the columns after _id in this same order.
	 */
	private static final String[] BOOK_CASE_COLUMNS = { "userAccount", "book_id", "book_name", "ico_path",
			"read_page", "read_percent", "download_percent", "is_download" };
	/**
	 * qureadAllArticle uses this array as its projection and reads the cursor by index, so cursor
	 * column i is always BOOK_CONTENT_COLUMNS[i].
	 */
	private static final String[] BOOK_CONTENT_COLUMNS = { "tit_index", "tit_name", "book_id", "book_name", "type",
			"typeId", "title", "aId", "aParentName", "pager", "knowledge", "body", "subjectType", "subjectContent",
			"subjectOpation", "subjectAnswer", "subjectAnalysis", "clientId", "subjectDirect", "parentID",
			"answerCount", "subjectKnowledge", "childSub" };

	public ReadBookDBTools(Context context) {
		// BOOK_CASE_DB_NAME and DB_VERSION come from the AppConstans interface this class
		// implements.
		super(context, BOOK_CASE_DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable(BOOK_CASE, BOOK_CASE_COLUMNS));
		db.execSQL(createTable(BOOK_CONTENT, BOOK_CONTENT_COLUMNS));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String createTable(String table, String[] columns) {
		// For a table t with columns {a, b} this gives CREATE TABLE t (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT, a TEXT, b TEXT). Every column is text, and the growing _id is what
		// qureadAllArticle sorts by to keep import order.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : columns) {
			sql.append(", ").append(column).append(" TEXT");
		}
		return sql.append(")").toString();
	}

	private void insert(String table, String[] columns, String... values) {
		ContentValues row = new ContentValues();
		// values must hold at least columns.length entries, or the loop throws
		// ArrayIndexOutOfBoundsException; extra values are ignored. A null value is stored as SQL
		// NULL.
		for (int i = 0; i < columns.length; i++) {
			row.put(columns[i], values[i]);
		}
		// SQLiteOpenHelper caches the open connection, so calling getWritableDatabase on every
		// insert reuses it after the first call creates the file.
		getWritableDatabase().insert(table, null, row);
	}

	/** 把书籍加入用户的书架 */
	public void addBookCaseBook(String userAccount, String book_id, String book_name, String ico_path,
			String read_page, String read_percent, String download_percent, String is_download) {
		insert(BOOK_CASE, BOOK_CASE_COLUMNS, userAccount, book_id, book_name, ico_path, read_page, read_percent,
				download_percent, is_download);
	}

	/** 保存书籍中的一条内容 */
	public void addBookContenItem(String tit_index, String tit_name, String book_id, String book_name, String type,
			String typeId, String title, String aId, String aParentName, String pager, String knowledge, String body,
			String subjectType, String subjectContent, String subjectOpation, String subjectAnswer,
			String subjectAnalysis, String clientId, String subjectDirect, String parentID, String answerCount,
			String subjectKnowledge, String childSub) {
		insert(BOOK_CONTENT, BOOK_CONTENT_COLUMNS, tit_index, tit_name, book_id, book_name, type, typeId, title, aId,
				aParentName, pager, knowledge, body, subjectType, subjectContent, subjectOpation, subjectAnswer,
				subjectAnalysis, clientId, subjectDirect, parentID, answerCount, subjectKnowledge, childSub);
	}

	/** 按导入顺序读取书籍的全部内容 */
	public ArrayList<Map<String, Object>> qureadAllArticle(String book_id) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The book id is a bound selection argument, and the rows are ordered by _id, so items
		// return in the order they were inserted. A null book_id would make the binding throw.
		Cursor cursor = getReadableDatabase().query(BOOK_CONTENT, BOOK_CONTENT_COLUMNS, "book_id = ?",
				new String[] { book_id }, null, null, "_id");
		while (cursor.moveToNext()) {
			Map<String, Object> item = new HashMap<String, Object>();
			for (int i = 0; i < BOOK_CONTENT_COLUMNS.length; i++) {
				// getString gives null for a SQL NULL, so such a column maps to null rather than
				// being left out of the map.
				item.put(BOOK_CONTENT_COLUMNS[i], cursor.getString(i));
			}
			list.add(item);
		}
		cursor.close();
		return list;
	}
}
