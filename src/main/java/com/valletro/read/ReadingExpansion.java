/*
 * Builds a table-of-contents screen for a downloaded book from index files on external storage,
 * and offers an app update check. initContents reads the book id, name and a type from the
 * launching intent. For type 1, a worker thread walks the book's ".clg" index recursively into a
 * detached layout and then posts message 1 so the main thread attaches it. Tapping a leaf entry
 * hands that entry's "P" value back to the caller as the activity result. The top-right button
 * fetches version info off the main thread and shows it in a dialog on the UI thread.
 */
package com.valletro.read;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valletro.db.ReadBookDBTools;
import com.valletro.tools.AppConstans;
import com.valletro.tools.AppContext;
import com.valletro.updata.UpdateManager;
import com.valletro.updata.VersionInfo;
import com.valletro.updata.XMLParserUtil;
import com.yingjie.kxx.single12689.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadingExpansion extends Activity implements AppConstans,
		OnClickListener {
	private ReadBookDBTools dbTools;
	private TextView top_left, top_right;
	private LinearLayout content, content1;
	private LayoutInflater layoutInflater;
	private ScrollView scroll_view;
	/**
	 * Static, so it is shared by every instance; it is replaced on each initContents and cleared
	 * on two result codes in onActivityResult.
	 */
	public static ArrayList<Map<String, Object>> allWrongTitleList;
	private String book_id, book_name;// 传递过来的id参数
	// 目录中的文章内容
	private ArrayList<Map<String, Object>> article_contents;
	/**
	 * Created in initContents on the main thread, so handleMessage runs there; only what == 1 is
	 * acted on.
	 */
	private Handler mainHandler;

	private AppContext appTools;
	private ListView item_lis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w_reading_expansion);
		initContents();
	}

	@SuppressWarnings("deprecation")
	private void initContents() {
		allWrongTitleList = new ArrayList<Map<String, Object>>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		book_id = "0";
		book_name = "暂无";
		dbTools = new ReadBookDBTools(this);
		appTools = (AppContext) getApplication();
		layoutInflater = LayoutInflater.from(this);

		// Filled by the worker thread while still detached, and only added to the visible content
		// after readBookCatch has returned, so the background thread never touches attached views.
		content1 = new LinearLayout(this);
		content1.setOrientation(LinearLayout.VERTICAL);
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		top_right = (TextView) findViewById(R.id.top_right);
		top_right.setOnClickListener(this);
		top_left = (TextView) findViewById(R.id.top_left);
		top_left.setOnClickListener(this);
		content = (LinearLayout) findViewById(R.id.content);
		mainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					content.addView(content1);
					break;

				default:
					break;
				}
			}
		};
		final Intent sendIntent = getIntent();
		if (sendIntent != null) {
			// A missing extra falls back to the same defaults assigned above.
			book_id = sendIntent.getStringExtra("book_id") == null ? "0"
					: sendIntent.getStringExtra("book_id");
			book_name = sendIntent.getStringExtra("book_name") == null ? "暂无"
					: sendIntent.getStringExtra("book_name");
			// The type defaults to 1 when absent, so the tree is loaded unless the caller passes
			// another value.
			final int type = sendIntent.getIntExtra("type", 1);
			if (type == 1) {
				final File file = new File(appTools.getSdKardFile().getPath()
						+ "/KXX_12689/book_download/" + book_id);
				Thread thread = new Thread() {
					@Override
					public void run() {
						// Starting padding -20 gives top-level rows 10 px (-20 + 30); each nested
						// level adds 30, so the second level gets 40 and the third 70.
						readBookCatch(file, content1, -20);
						mainHandler.sendEmptyMessage(1);
					}
				};
				thread.start();
			}
		}
		// Runs synchronously on the main thread, independent of the background tree load.
		article_contents = dbTools.qureadAllArticle(book_id);
	}

	/** {@inheritDoc} */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left: // 返回
			finish();
			break;
		case R.id.top_right: // 更新程序
			if (appTools.isNetworkConnected()) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						// May be null if the request or parsing failed; the dialog is still shown,
						// with default text.
						final VersionInfo info = getVersionInfoFromServer();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A finishing activity may no longer have a window that can host a
								// Dialog.
								if (!isFinishing())
									showDialog(info);
							}
						});
					}
				};
				thread.start();
			} else {
				appTools.showToast(this, "连接网络失败，请检查网络设置");
			}
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private void readBookCatch(final File file, LinearLayout layout, int pandding) {
		try {
			if (file.exists()) {
				// For a directory ".../42" the index is ".../42/42.clg".
				final File fistCatch = new File(file.getPath() + File.separator
						+ file.getName() + ".clg");
				if (fistCatch.exists()) {
					String read_content = appTools.readBookContents(fistCatch);
					JSONArray arr = new JSONArray(read_content);
					for (int i = 0; i < arr.length(); i++) {
						// The element is read as a string and reparsed, which works whether it is
						// stored as a nested object or as JSON text.
						final JSONObject object = new JSONObject(
								arr.getString(i));
						File nextPath = new File(appTools.getSdKardFile()
								.getPath()
								+ "/KXX_12689/book_download/"
								+ File.separator
								+ object.getString("P"));
						File nextFile = new File(nextPath.getPath() + ".tit");
						if (nextFile.exists()) {
							View v = layoutInflater.inflate(
									R.layout.w_mulu_child_layout, null);
							final TextView title = (TextView) v
									.findViewById(R.id.title);
							// The "ClientGetPicPath" placeholder in the title HTML is replaced
							// with the local download folder, so image sources resolve to files on
							// storage.
							String path = appTools.getSdKardFile().getPath()
									+ "/KXX_12689/book_download";
							title.setText(Html.fromHtml(object.getString("T")
									.replaceAll("ClientGetPicPath", path),
									new ImageGetter() {

										public Drawable getDrawable(
												String source) {
											Drawable drawable = null;
											// createFromPath returns null for an unreadable file;
											// setBounds then throws, and the catch returns null
											// for that image.
											try {
												drawable = Drawable
														.createFromPath(source);
												drawable.setBounds(0, 0,
														drawable.getIntrinsicWidth(),
														drawable.getIntrinsicHeight());
											} catch (Exception e) {
												e.printStackTrace();
												drawable = null;
											}

											return drawable;
										}
									}, null));
							title.setPadding(pandding + 30, 0, 0, 0);
							LayoutParams params = new LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							params.bottomMargin = 20;
							layout.addView(v, params);
							title.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										Intent intent = new Intent(
												ReadingExpansion.this,
												ReadPage.class);
										// The caller receives the entry's "P" path as "read_page"
										// and "temp" = "1" under the result code below.
										intent.putExtra("read_page", object
												.get("P").toString());
										intent.putExtra("temp", "1");
										ReadingExpansion.this.setResult(
												100000001, intent);
										ReadingExpansion.this.finish();
									} catch (Error e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							final View v = layoutInflater.inflate(
									R.layout.w_mulu_group_layout, null);
							String str_item = object.getString("T");
							final TextView group_item = (TextView) v
									.findViewById(R.id.group_item);
							group_item.setText(str_item);
							// Nested rows inherit this padding via getPaddingLeft in the recursive
							// call, giving 30 px more indent per level.
							group_item.setPadding(pandding + 30, 0, 0, 0);
							layout.addView(v);
							final LinearLayout group_down = (LinearLayout) v
									.findViewById(R.id.group_down);
							group_item.setOnClickListener(new OnClickListener() {

								public void onClick(View view) {
									TextView left_image = (TextView) v
											.findViewById(R.id.left_image);
									// Toggles the nested block and swaps the arrow icon; the
									// starting state comes from the group layout.
									if (group_down.getVisibility() == View.VISIBLE) {
										left_image
												.setBackgroundResource(R.drawable.w_group_down);
										group_down.setVisibility(View.GONE);
									} else {
										group_down
												.setVisibility(View.VISIBLE);
										left_image
												.setBackgroundResource(R.drawable.w_group_up);
									}
								}
							});
							File nextfilepath = new File(appTools
									.getSdKardFile().getPath()
									+ "/KXX_12689/book_download/"
									+ object.getString("P"));
							// Children go into this group's own group_down container, so
							// collapsing the group hides its whole subtree.
							readBookCatch(nextfilepath, group_down,
									group_item.getPaddingLeft());
						}
					}
				}
			}
		} catch (Error e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent dataintent) {
		super.onActivityResult(requestCode, resultCode, dataintent);
		try {
			// Both result codes have the same effect of emptying the shared static list.
			if (resultCode == 10000007) {
				allWrongTitleList.clear();// 清空集合
			} else if (resultCode == 10000008) {
				allWrongTitleList.clear();// 清空集合
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialog(final VersionInfo info) {
		View view = layoutInflater.inflate(R.layout.f_download_dialog, null);
		final Dialog d = new Dialog(this, R.style.Dialog);
		d.setContentView(view);
		TextView f_update_content = (TextView) view
				.findViewById(R.id.f_update_content);
		// The built-in text is used when no info arrived or its log is null or empty.
		if (info == null || info.upDateLog == null || info.upDateLog.equals("")) {
			f_update_content
					.setText("『开心学』汇集了各科详尽、权威的知识点与试题，为你的学业助力。\n\n主要功能\n1、学习：所有学习内容免费看；\n2、做题：海量真题、同步训练题可以供同学们练手啦；\n3、错题、笔记：同学可以上传自己的错题或者笔记，轻松管理知识。\n4、搜索：学习过程中遇到不会的概念/题目可以直接搜索；\n5、学习圈：同学们讨论学习，交流心得的平台。");
		} else {
			f_update_content.setText(info.upDateLog);
		}
		TextView ok = (TextView) view.findViewById(R.id.f_download_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// With no version info, OK only closes the dialog.
				if (info != null) {
					UpdateManager updata = new UpdateManager(
							ReadingExpansion.this);
					updata.info = info;
					updata.showDownloadDialog();
				}
				d.dismiss();
			}
		});
		TextView exit = (TextView) view.findViewById(R.id.f_download_exit);
		exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}

	private VersionInfo getVersionInfoFromServer() {
		VersionInfo info = null;
		try {
			URL url = new URL("http://update.app-host.example/app/kxx/MobileAppVersiondxb.xml");
			if (url != null) {
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();
				// Only the connect timeout is set, from TIME_OUT in AppConstans; no read timeout
				// is applied.
				urlConn.setConnectTimeout(TIME_OUT);
				// Any parse or network exception leaves info null, and disconnect is then skipped.
				info = XMLParserUtil
						.getUpdateInfo(urlConn.getInputStream());
				urlConn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return info;
	}
}
