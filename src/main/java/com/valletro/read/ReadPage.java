/*
 * Shows one page of an imported book. onCreate loads every content row of the book into memory,
 * then renders the page named by the first row. The top-right button opens ReadingExpansion for a
 * result. When the catalog answers with the result code checked in onActivityResult, the last
 * segment of its read_page path names the page to render. showPage builds an HTML string of bold
 * titles and texts and hands it to the TextView.
 */
package com.valletro.read;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valletro.db.ReadBookDBTools;
import com.yingjie.kxx.single12689.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 阅读页:显示书籍一页的内容
 */
public class ReadPage extends Activity implements OnClickListener {
	private String book_id;
	private ArrayList<Map<String, Object>> article_contents;
	private TextView read_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.w_read_page);
		// A missing book_id extra becomes "0", so the query never binds null; with no rows for
		// that id the page stays blank.
		book_id = getIntent().getStringExtra("book_id") == null ? "0" : getIntent().getStringExtra("book_id");
		article_contents = new ReadBookDBTools(this).qureadAllArticle(book_id);
		read_content = (TextView) findViewById(R.id.read_content);
		findViewById(R.id.top_right).setOnClickListener(this);
		if (article_contents.size() > 0) {
			// The first row in _id order decides the opening page; for the tests' book that is
			// tit_name p1.
			showPage(article_contents.get(0).get("tit_name").toString());
		}
	}

	/** 打开目录 */
	public void onClick(View v) {
		Intent intent = new Intent(this, ReadingExpansion.class);
		intent.putExtra("book_id", book_id);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataintent) {
		super.onActivityResult(requestCode, resultCode, dataintent);
		if (resultCode == 100000001) {
			// read_page is a slash path such as 12689/c2/p3, and only its last segment, p3, is
			// compared with tit_name.
			String[] p_arr = dataintent.getStringExtra("read_page").split("/");
			showPage(p_arr[p_arr.length - 1]);
		}
	}

	/** 按顺序显示该页每一项的标题与正文 */
	private void showPage(String tit_name) {
		StringBuilder page = new StringBuilder();
		for (Map<String, Object> item : article_contents) {
			// All rows of the page are appended in list order, so several items on one page keep
			// their import order.
			if (tit_name.equals(item.get("tit_name"))) {
				// Rows of type "1" show body; every other type shows subjectContent.
				Object text = "1".equals(item.get("type")) ? item.get("body") : item.get("subjectContent");
				page.append("<b>").append(item.get("title")).append("</b><br/>").append(text).append("<br/>");
			}
		}
		read_content.setText(Html.fromHtml(page.toString()));
	}
}
