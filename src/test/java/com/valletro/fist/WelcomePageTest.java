/*
 * Checks WelcomePage's first-run work on the bundled book 12689. It must unpack the book to
 * external storage, write one shelf row and four content rows, skip the import on a later start,
 * and still open ReadPage with a toast when storage is missing. Each test runs WelcomePage through
 * AppStart.follow and then reads the database directly through ReadBookDBTools.
 */
package com.valletro.fist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.valletro.AppStart;
import com.valletro.db.ReadBookDBTools;
import com.valletro.read.ReadPage;
import com.valletro.tools.AppConstans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WelcomePageTest {
	/**
	 * Opens the same database name as the app, so rows that WelcomePage writes are visible here
	 * within the test.
	 */
	private final ReadBookDBTools db = new ReadBookDBTools(RuntimeEnvironment.getApplication());

	private Intent start() throws InterruptedException {
		return AppStart.follow(Robolectric.buildActivity(WelcomePage.class).setup().get());
	}

	@Test
	public void firstStartInstallsBookThenOpensReader() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent next = start();
		assertEquals(ReadPage.class.getName(), next.getComponent().getClassName());
		// ReadPage is opened with book id 12689 in its book_id extra.
		assertEquals("12689", next.getStringExtra("book_id"));

		File book = new File(Environment.getExternalStorageDirectory(), AppConstans.BOOK_DOWNLOAD_PATH);
		// The archive is unpacked into a 12689 folder holding 12689.clg, and the zip itself is
		// gone afterwards.
		assertTrue(new File(book, "12689/12689.clg").exists());
		assertFalse(new File(book, "12689.zip").exists());
		Cursor shelf = db.getReadableDatabase().rawQuery("SELECT userAccount, book_name, ico_path FROM book_case", null);
		assertTrue(shelf.moveToFirst());
		assertEquals("", shelf.getString(0));
		assertEquals("政治 哲学常识", shelf.getString(1));
		// The shelf icon path points at cover.png inside the unpacked folder, and the count check
		// shows that exactly one shelf row is written.
		assertEquals(new File(book, "12689/cover.png").getPath(), shelf.getString(2));
		assertEquals(1, shelf.getCount());
		shelf.close();
	}

	@Test
	public void importsEveryItemTypeWithChapterTitleAndPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		ArrayList<Map<String, Object>> rows = db.qureadAllArticle("12689");
		// The rows come back in _id order, which must follow the page and chapter layout described
		// below.
		assertEquals(4, rows.size());
		// p1: an article, then a question; p2: an article; p3 (second chapter): a review
		String[][] expected = { { "1", "p1", "第一章 哲学常识", "1", "<p>哲学是系统化、理论化的世界观。</p>", "null" },
				{ "0", "p1", "第一章 哲学常识", "1", "null", "哲学是什么？" },
				{ "1", "p2", "第一章 哲学常识", "2", "<p>世界观与方法论是统一的。</p>", "null" },
				{ "3", "p3", "第二章 复习", "3", "null", "世界观与方法论是什么关系？" } };
		// Both tit_name and aId hold the page id. The text column that an item's type does not use
		// holds the string "null", not SQL NULL.
		for (int i = 0; i < expected.length; i++) {
			Map<String, Object> row = rows.get(i);
			assertEquals(expected[i][0], row.get("type"));
			assertEquals(expected[i][1], row.get("tit_name"));
			assertEquals(expected[i][1], row.get("aId"));
			assertEquals(expected[i][2], row.get("aParentName"));
			assertEquals(expected[i][3], row.get("pager"));
			assertEquals(expected[i][4], row.get("body"));
			assertEquals(expected[i][5], row.get("subjectContent"));
		}
	}

	@Test
	public void laterStartSkipsImport() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		start();
		// The count stays at four after a second start, so the import neither runs again nor adds
		// duplicates.
		assertEquals(4, db.qureadAllArticle("12689").size());
	}

	@Test
	public void withoutStorageToastsAndStillOpensReader() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the reader still opens, exactly one toast is shown and nothing is
		// imported.
		assertEquals(ReadPage.class.getName(), start().getComponent().getClassName());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(db.qureadAllArticle("12689").isEmpty());
	}
}
