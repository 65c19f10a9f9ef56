/*
 * Drives the catalog activity, ReadingExpansion, from a reader opened on the imported book. It
 * covers the chapter list, expanding a group, a picture in a page title, back, and the update
 * button in three cases: no network, a served newer version, and a server that never answers.
 * @Before runs WelcomePage to import the book and builds ReadPage from the intent it starts.
 * @After clears the local HTTP server and proxy settings that the update tests set up through
 * UpdateManagerTest. The helpers wait by sleeping and draining the main looper, because the list
 * and the dialogs appear only after work is posted back to it.
 */
package com.valletro.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valletro.AppStart;
import com.valletro.fist.WelcomePage;
import com.valletro.tools.AppConstans;
import com.valletro.updata.UpdateManagerTest;
import com.yingjie.kxx.single12689.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReadingExpansionTest {
	private ReadPage reader;

	@Before
	public void startApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent next = AppStart.follow(Robolectric.buildActivity(WelcomePage.class).setup().get());
		// Building ReadPage from the started intent gives it the book_id extra, so its first page
		// is already rendered when each test starts.
		reader = Robolectric.buildActivity(ReadPage.class, next).setup().get();
	}

	@After
	public void stopServing() {
		// Runs after every test, so proxy properties set by one update test can't send a later
		// test's HTTP to a closed port.
		UpdateManagerTest.stopServing();
	}

	/** Opens the catalog the way the reader does, and waits for its list. */
	private ReadingExpansion openCatalog() throws InterruptedException {
		reader.findViewById(R.id.top_right).performClick();
		// The reader starts the catalog for a result, and Robolectric only records that request,
		// so the test builds the catalog itself from the recorded intent.
		ShadowActivity.IntentForResult forResult = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(ReadingExpansion.class.getName(), forResult.intent.getComponent().getClassName());
		ReadingExpansion catalog = Robolectric.buildActivity(ReadingExpansion.class, forResult.intent).setup().get();
		LinearLayout content = (LinearLayout) catalog.findViewById(R.id.content);
		// Waits up to about five seconds (100 × 50 ms) for the catalog to add its list to the
		// content layout.
		for (int i = 0; i < 100 && content.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return catalog;
	}

	/** The catalog's i-th top entry: a chapter group. */
	private static ViewGroup chapter(ReadingExpansion catalog, int i) {
		// The content layout's first child holds the chapter groups, and i picks one: 0 is chapter
		// one, 1 is chapter two.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) catalog.findViewById(R.id.content)).getChildAt(0)).getChildAt(i);
	}

	/** Taps update, checks that the tap returns at once, and waits for the update dialog. */
	private static Dialog tapUpdate(ReadingExpansion catalog) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		long tapped = System.nanoTime();
		catalog.findViewById(R.id.top_right).performClick();
		// The click must return within one second. With serveNoAnswer(2000), a check that blocked
		// the main thread would hold the click for two seconds and fail here.
		assertTrue(System.nanoTime() - tapped < 1000000000L);
		// Loops until a dialog newer than the one seen before the tap appears, for about five
		// seconds at most.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void readerShowsFirstPageThenThePageChosenInTheCatalog() throws Exception {
		String first = text(reader.findViewById(R.id.read_content));
		assertTrue(first, first.startsWith("哲学是什么\n"));
		// The first page, p1, joins its article and its question, each under its own title line.
		assertTrue(first, first.contains("哲学是系统化、理论化的世界观。") && first.contains("练习一\n哲学是什么？"));

		ReadingExpansion catalog = openCatalog();
		// The chapter list holds exactly two groups.
		assertEquals(2, ((ViewGroup) chapter(catalog, 0).getParent()).getChildCount());
		ViewGroup chapter2 = chapter(catalog, 1);
		assertEquals("第二章 复习", text(chapter2.findViewById(R.id.group_item)));
		TextView page3 = (TextView) ((ViewGroup) chapter2.findViewById(R.id.group_down)).getChildAt(0);
		assertEquals("第三节 复习题", page3.getText().toString());
		page3.performClick();

		ShadowActivity catalogShadow = shadowOf(catalog);
		assertTrue(catalog.isFinishing());
		assertEquals(100000001, catalogShadow.getResultCode());
		// The result path carries book, chapter and page, 12689/c2/p3; ReadPage uses only its last
		// segment.
		assertEquals("12689/c2/p3", catalogShadow.getResultIntent().getStringExtra("read_page"));
		// receiveResult delivers the catalog's result to the reader's onActivityResult, as the
		// system would when the catalog finishes.
		shadowOf(reader).receiveResult(new Intent(reader, ReadingExpansion.class), catalogShadow.getResultCode(),
				catalogShadow.getResultIntent());
		// Page p3 holds only the review question, so the reader shows just its title and text.
		assertEquals("复习一\n世界观与方法论是什么关系？", text(reader.findViewById(R.id.read_content)).trim());
	}

	@Test
	public void groupTapOpensAndClosesItAndFlipsItsArrow() throws Exception {
		ReadingExpansion catalog = openCatalog();
		ViewGroup chapter1 = chapter(catalog, 0);
		View pages = chapter1.findViewById(R.id.group_down);
		View arrow = chapter1.findViewById(R.id.left_image);
		// Pages start hidden with the down arrow. Each tap on the group header toggles their
		// visibility and swaps the arrow drawable.
		assertEquals(View.GONE, pages.getVisibility());
		assertEquals(R.drawable.w_group_down, shadowOf(arrow.getBackground()).getCreatedFromResId());

		chapter1.findViewById(R.id.group_item).performClick();
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(R.drawable.w_group_up, shadowOf(arrow.getBackground()).getCreatedFromResId());

		chapter1.findViewById(R.id.group_item).performClick();
		assertEquals(View.GONE, pages.getVisibility());
		assertEquals(R.drawable.w_group_down, shadowOf(arrow.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pictureInPageTitleLoadsFromTheBookFolder() throws Exception {
		ReadingExpansion catalog = openCatalog();
		ViewGroup chapter1 = chapter(catalog, 0);
		// The second page entry of chapter one has a picture in its title.
		TextView page2 = (TextView) ((ViewGroup) chapter1.findViewById(R.id.group_down)).getChildAt(1);
		ImageSpan[] pictures = ((Spanned) page2.getText()).getSpans(0, page2.getText().length(), ImageSpan.class);
		assertEquals(1, pictures.length);
		// A single ImageSpan whose drawable is 24 pixels wide shows the picture in the title was
		// loaded from the unpacked book folder.
		assertEquals(24, pictures[0].getDrawable().getIntrinsicWidth());
	}

	@Test
	public void backClosesTheCatalog() throws Exception {
		ReadingExpansion catalog = openCatalog();
		catalog.findViewById(R.id.top_left).performClick();
		assertTrue(catalog.isFinishing());
	}

	@Test
	public void updateWithoutNetworkShowsToast() throws Exception {
		ReadingExpansion catalog = openCatalog();
		ConnectivityManager cm = (ConnectivityManager) catalog.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the update button shows the no-network toast, and one idle()
		// runs it.
		shadowOf(cm).setActiveNetworkInfo(null);
		catalog.findViewById(R.id.top_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("连接网络失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateShowsServedLogThenDownloadsAndDeletesForeignApk() throws Exception {
		// The served folder holds the version file and the apk under the paths the app requests.
		UpdateManagerTest.serve(new File("stubs/update-files"));
		ReadingExpansion catalog = openCatalog();
		Dialog update = tapUpdate(catalog);
		// The dialog shows the update log taken from the served version file.
		assertEquals("阅读器新版：目录中可直接更新。", text(update.findViewById(R.id.f_update_content)));

		update.findViewById(R.id.f_download_ok).performClick();
		assertFalse(update.isShowing());
		// The download runs in an AlertDialog holding the progress bar, and the loop waits while
		// that bar is visible.
		ProgressBar bar = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pb_update_progress);
		File apk = new File(Environment.getExternalStorageDirectory(), AppConstans.UPDATA_PATH + "/kxx12689.apk");
		long landed = -1;
		for (int i = 0; i < 100 && bar.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			// The apk length is read before each idle(), because the file is deleted once the
			// download completes.
			landed = apk.length();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last length seen equals the served apk's size and progress reaches 100. The apk is
		// then removed, and the catalog stays open.
		assertEquals(new File("stubs/update-files/app/kxx/politics/kxx12689.apk").length(), landed);
		assertEquals(100, bar.getProgress());
		assertFalse(apk.exists());
		assertFalse(catalog.isFinishing());
	}

	@Test
	public void updateWithoutAnswerShowsBuiltInTextWhoseOkStartsNoDownload() throws Exception {
		// The server accepts the connection and sends nothing for two seconds before closing it.
		UpdateManagerTest.serveNoAnswer(2000);
		ReadingExpansion catalog = openCatalog();
		Dialog update = tapUpdate(catalog);
		// Without an answer, the dialog falls back to text built into the app rather than a served
		// log.
		assertTrue(text(update.findViewById(R.id.f_update_content)).contains("主要功能"));
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		update.findViewById(R.id.f_download_ok).performClick();
		assertFalse(update.isShowing());
		// No new AlertDialog appears after OK, so no download dialog was opened.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
