/*
 * Drives the health-article screens end to end against the back-end replacement that
 * AppTestSupport starts and resets before each test, whose seed data supplies the column, article,
 * comment and search texts asserted here. A test opens real activities, acts through their views
 * or the methods their pages call, then either waits with waitUntil for the looper-driven answer
 * or takes the intent the app started with expect and often opens that intent to go on. Lists are
 * read through their wrapped adapters, where a column's row 0 is its banner and articles start at
 * row 1. Sharing is checked through the app's log lines under the healthtree tag, after clearing
 * ShadowLog.
 */
package com.jalriza.healthtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.healthtree.view.ArticleDetailActivity;
import com.jalriza.healthtree.view.CommentsActivity;
import com.jalriza.healthtree.view.CommonWebViewActivity;
import com.jalriza.healthtree.view.DoctorDetailsActivity;
import com.jalriza.healthtree.view.FreeConsultationActivity;
import com.jalriza.healthtree.view.HealthArticleListActivity;
import com.jalriza.healthtree.view.HealthArticleSearchHistoryActivity;
import com.jalriza.healthtree.view.HomeActivity;
import com.jalriza.healthtree.view.LogInActivity;
import com.jalriza.healthtree.view.MedicalDetailActivity;
import com.jalriza.healthtree.view.fragment.HealthSaidFragment;
import com.jalriza.healthtree.widget.BannerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Health articles: the health tab's columns, the search and its history, an article with its comments, web pages and sharing. */
public class ArticlesTest extends AppTestSupport {

	/**
	 * Article pages are checked by their URL ending with this path, the uuid and ".html", so the
	 * host part may differ.
	 */
	private static final String ARTICLE_PAGE = "/healthtree-patient/article/show/";

	@Test
	public void healthTabShowsEachColumnAsATabWithItsBannerAndArticles() {
		HomeActivity home = open(HomeActivity.class);
		ListView column = healthTab(home);
		// The tab strip's first child holds one view per column tab; texts collects their labels
		// in layout order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals(Arrays.asList("养生", "疾病", "母婴"), texts(tabs));
		// titles skips row 0, the banner, so this compares only the first column's article titles
		// in display order.
		waitUntil("the first column", () -> titles(column).equals(Arrays.asList("秋季养生先养肺", "每天走多少步才健康", "睡前泡脚的好处")));
		assertEquals("120浏览", text(row(column, 1), R.id.tvScanNum));

		// the first row is the column's banner; its picture opens the column's articles
		BannerView banner = (BannerView) column.getChildAt(1).findViewById(R.id.bannerView);
		waitUntil("the banner", () -> texts(banner).contains("秋季养生专题"));
		((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
		Intent bannerPage = expect(ArticleDetailActivity.class);
		assertTrue(bannerPage.getStringExtra("url").contains("/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm?"));
		assertTrue(bannerPage.getStringExtra("url").endsWith("&type=1"));
		assertEquals("a1001", bannerPage.getStringExtra("uuid"));
		assertTrue(bannerPage.getBooleanExtra("msg", false));

		// the next tab shows the next column
		tabs.getChildAt(1).performClick();
		// The pager changes page on the tab click; shownColumn then waits 600 ms so the newly
		// shown column has loaded.
		ListView diseases = shownColumn(home);
		waitUntil("the second column", () -> titles(diseases).equals(Arrays.asList("高血压患者的饮食", "感冒了要不要吃抗生素")));
		View first = row(diseases, 1);
		first.findViewById(R.id.rlArticleItem).performClick();
		// Clicking the row's item area opens the article with its uuid, title and page URL as
		// extras.
		Intent article = expect(ArticleDetailActivity.class);
		assertEquals("a2001", article.getStringExtra("uuid"));
		assertEquals("高血压患者的饮食", article.getStringExtra("title"));
		assertTrue(article.getStringExtra("url").endsWith(ARTICLE_PAGE + "a2001.html"));
		// the row counts the reading at once
		assertEquals("231浏览", text(first, R.id.tvScanNum));
	}

	@Test
	public void emptyColumnShowsItsEmptyPageAndLongColumnsLoadPageByPage() {
		// Twelve articles n1 to n12 get createTime days 1 to 12, so newest first puts 文章12 at the
		// top; ten come on the first page and the remaining two on the second, ending with 文章1.
		StringBuilder seed = new StringBuilder("[");
		for (int i = 1; i <= 12; i++)
			seed.append(i > 1 ? "," : "").append(String.format("{\"uuid\":\"n%d\",\"itemId\":\"1\",\"title\":\"文章%d\",\"introduction\":\"\","
					+ "\"titleChart\":\"placeholder.png\",\"browseNumber\":\"1\",\"createTime\":\"2026-10-%02d 08:00:00\",\"doctorId\":\"\",\"content\":\"\"}", i, i, i));
		// putSection swaps this JSON in as the back end's articles section for this test.
		Backend.putSection("articles", seed.append("]").toString());
		HomeActivity home = open(HomeActivity.class);
		ListView column = healthTab(home);
		waitUntil("the first page", () -> titles(column).size() == 10);
		assertEquals("文章12", titles(column).get(0));

		// The last position of the list's adapter is the footer row; clicking it asks for the next
		// page.
		View footer = column.getAdapter().getView(column.getAdapter().getCount() - 1, null, column);
		footer.performClick();
		waitUntil("the second page", () -> titles(column).size() == 12);
		assertEquals("文章1", titles(column).get(11));
		// The same footer view fetched before the click is read again: after the last page it
		// shows the all-loaded hint.
		assertEquals("已全部加载", text(footer, R.id.xlistview_footer_hint_textview));

		((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
		ListView empty = shownColumn(home);
		// The empty page is a sibling of the list inside its parent, not a row of the list.
		View emptyPage = ((View) empty.getParent()).findViewById(R.id.rlEmptyView);
		waitUntil("the empty page", () -> emptyPage.getVisibility() == View.VISIBLE);
		assertEquals("暂无健康资讯", texts((ViewGroup) emptyPage).get(0));
	}

	@Test
	public void aColumnShowsTheArticlesItKeptWhenTheNetworkIsGone() {
		HomeActivity home = open(HomeActivity.class);
		ListView column = healthTab(home);
		waitUntil("the articles", () -> titles(column).size() == 3);

		// A second home screen starts fresh; the first one's loaded column is what lets the app
		// keep the articles shown offline.
		home = open(HomeActivity.class);
		click(home, R.id.tab_health_record);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		waitUntil("the columns", () -> pager.getAdapter() != null);
		// The network is removed after the pager exists but before the column's delayed load, so
		// that load finds no network and the kept articles plus the no-network toast are what
		// appear.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ListView offline = shownColumn(home);
		assertEquals(Arrays.asList("秋季养生先养肺", "每天走多少步才健康", "睡前泡脚的好处"), titles(offline));
		assertEquals("无法连接网络，请检查网络后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsArticlesByKeywordAndOpensThem() {
		HealthArticleSearchHistoryActivity history = open(HealthArticleSearchHistoryActivity.class);
		// search types into the search view's text field and fires the search action, which should
		// start the result list with the keyword as an extra.
		search(history, R.id.health_info_searchview, "感冒");
		Intent next = expect(HealthArticleListActivity.class);
		assertEquals("感冒", next.getStringExtra(HealthArticleListActivity.KEY_SEARCH_WORD));

		HealthArticleListActivity results = open(HealthArticleListActivity.class, next);
		ListView list = (ListView) results.findViewById(R.id.lv_health_info_result);
		waitUntil("the results", () -> list.getAdapter() != null);
		assertEquals("1条搜索结果", text(results.getWindow().getDecorView(), R.id.tv_result_count));
		// Position 0 is the single result; getView builds a row detached from the list just to
		// read it.
		View row = list.getAdapter().getView(0, null, list);
		TextView name = (TextView) row.findViewById(R.id.tv_article_name);
		assertEquals("感冒了要不要吃抗生素", name.getText().toString());
		assertEquals("普通感冒多由病毒引起，抗生素无效。", text(row, R.id.tv_article_description));
		// the keyword is marked in the title
		Spanned title = (Spanned) name.getText();
		// One colour span from 0 to 2 marks the two-character keyword at the start of the title.
		ForegroundColorSpan[] marks = title.getSpans(0, title.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals(0, title.getSpanStart(marks[0]));
		assertEquals(2, title.getSpanEnd(marks[0]));

		list.performItemClick(row, 0, 0);
		Intent article = expect(ArticleDetailActivity.class);
		assertEquals("a2002", article.getStringExtra("uuid"));
		assertTrue(article.getStringExtra("url").endsWith(ARTICLE_PAGE + "a2002.html"));

		// Searching from the results screen reloads it in place; the count text turns to zero
		// results and its empty view shows.
		search(results, R.id.health_info_result_searchview, "骨折");
		waitUntil("no result", () -> "0条搜索结果".equals(text(results.getWindow().getDecorView(), R.id.tv_result_count)));
		assertEquals(View.VISIBLE, results.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void searchHistoryIsKeptAndClearingItKeepsTheLogin() {
		logInHere();
		HealthArticleSearchHistoryActivity history = open(HealthArticleSearchHistoryActivity.class);
		ListView none = (ListView) history.findViewById(R.id.lv_search_record);
		waitUntil("the empty history", () -> none.getAdapter() != null);
		// With no searches yet the history's empty view is shown once the adapter is set.
		assertEquals(View.VISIBLE, history.findViewById(R.id.health_info_emptyview).getVisibility());
		search(history, R.id.health_info_searchview, "感冒");
		HealthArticleListActivity results = open(HealthArticleListActivity.class, expect(HealthArticleListActivity.class));
		// the results screen keeps its own searches too
		search(results, R.id.health_info_result_searchview, "血压");

		history = open(HealthArticleSearchHistoryActivity.class);
		ListView records = (ListView) history.findViewById(R.id.lv_search_record);
		// Both keywords are kept in the order searched, one from the history screen and one from
		// the results screen.
		waitUntil("the history", () -> records(records).equals(Arrays.asList("感冒", "血压")));
		// A null view is passed; only the position picks the record, here the second one.
		records.performItemClick(null, 1, 0);
		assertEquals("血压", expect(HealthArticleListActivity.class).getStringExtra(HealthArticleListActivity.KEY_SEARCH_WORD));

		// the row after the records clears them, and only them
		records.performItemClick(null, 2, 0);
		assertEquals(0, records(records).size());
		assertEquals(View.VISIBLE, history.findViewById(R.id.health_info_emptyview).getVisibility());
		// Clearing the history must leave the saved login token in place.
		assertFalse(token().isEmpty());
		// a search after clearing starts a new history
		search(history, R.id.health_info_searchview, "步");
		HealthArticleSearchHistoryActivity again = open(HealthArticleSearchHistoryActivity.class);
		waitUntil("the new history", () -> records((ListView) again.findViewById(R.id.lv_search_record)).equals(Arrays.asList("步")));
	}

	@Test
	public void articleShowsItsCommentCountAndTakesAComment() {
		logInHere();
		ArticleDetailActivity article = openFirstArticle();
		WebView page = (WebView) article.findViewById(R.id.article_web);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(ARTICLE_PAGE + "a1001.html"));
		TextView count = (TextView) article.findViewById(R.id.tv_comment_number);
		// The seed data gives the first article two comments.
		waitUntil("the comment count", () -> "2".equals(count.getText().toString()));

		// with the keyboard up the send button takes the count's place
		keyboard(article, true);
		assertEquals(View.VISIBLE, article.findViewById(R.id.comment_send).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.ll_comment_number).getVisibility());
		type(article, R.id.comment_send_content, "讲得很清楚");
		click(article, R.id.comment_send);
		// The count goes from 2 to 3 once the server has answered the post; the input field is
		// emptied as well.
		waitUntil("the comment", () -> "3".equals(count.getText().toString()));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) article.findViewById(R.id.comment_send_content)).getText().toString());
		// Back at full height the count area returns in place of the send button.
		keyboard(article, false);
		assertEquals(View.VISIBLE, article.findViewById(R.id.ll_comment_number).getVisibility());

		click(article, R.id.ll_comment_number);
		Intent next = expect(CommentsActivity.class);
		assertEquals("a1001", next.getStringExtra("comment_uuid"));
		CommentsActivity comments = open(CommentsActivity.class, next);
		ListView list = (ListView) comments.findViewById(R.id.lvComment);
		// The wrapped adapter excludes the list's header and footer, so 3 is the two seed comments
		// plus the new one.
		waitUntil("the comments", () -> wrapped(list).getCount() == 3);
		// Position 0 is the newest comment, the one just posted by the seed account.
		View newest = wrapped(list).getView(0, null, list);
		assertEquals("张三", text(newest, R.id.comment_name));
		assertEquals("讲得很清楚", text(newest, R.id.comment_content));
	}

	@Test
	public void aCommentNeedsALoginAndOneTo100Characters() {
		// No login yet in this test, so sending a comment leads to the login screen.
		ArticleDetailActivity article = open(ArticleDetailActivity.class, articleIntent("a1001"));
		type(article, R.id.comment_send_content, "好");
		click(article, R.id.comment_send);
		expect(LogInActivity.class);

		logInHere();
		// Whitespace only counts as empty content.
		type(article, R.id.comment_send_content, "  ");
		click(article, R.id.comment_send);
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// A char array of 101 zero chars with each replaced gives a comment one character over the
		// limit.
		type(article, R.id.comment_send_content, new String(new char[101]).replace('\0', '好'));
		click(article, R.id.comment_send);
		assertEquals("评论不能超过100个字", ShadowToast.getTextOfLatestToast());
		// Neither rejected comment reaches the server, so the count stays at the seed value 2.
		waitUntil("the comment count", () -> "2".equals(((TextView) article.findViewById(R.id.tv_comment_number)).getText().toString()));
	}

	@Test
	public void articlePageOpensDoctorsAndOtherArticlesThroughTheApp() {
		ArticleDetailActivity article = open(ArticleDetailActivity.class, articleIntent("a1001"));
		WebView page = (WebView) article.findViewById(R.id.article_web);
		// what the page calls
		assertSame(article, shadowOf(page).getJavascriptInterface("jsObject"));
		article.getDoctorDetail("2001");
		assertEquals("2001", expect(DoctorDetailsActivity.class).getStringExtra("docId"));
		// Without a login searchDoctor leads to the login screen; after logging in it opens free
		// consultation.
		article.searchDoctor();
		expect(LogInActivity.class);
		logInHere();
		article.searchDoctor();
		expect(FreeConsultationActivity.class);

		// a link to another article loads in place and counts that article's comments
		String other = "http://api.healthtree.example" + ARTICLE_PAGE + "a1002.html";
		// false lets the web view load the link itself; the screen then fetches that article's
		// comment count.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, other));
		// The other article has no comments, so the count turns to 0.
		waitUntil("the other article's count", () -> "0".equals(((TextView) article.findViewById(R.id.tv_comment_number)).getText().toString()));
		// the shop app's link goes to the app market when the shop app is not installed
		String shop = "http://a.app.qq.com/o/simple.jsp?pkgname=com.jalriza.buymedicine";
		// true means the app handled the link itself, starting a view intent for the same address.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, shop));
		// Read directly rather than through expect, since this intent names no component.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(shop, market.getDataString());
	}

	@Test
	public void commonWebPageOpensItsArticlesWithAShareButton() {
		// as the all-departments screen opens a column's article list
		HashMap<String, Object> data = new HashMap<String, Object>();
		String columnPage = "http://api.clinic-service.example/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm?shstoken=&client=&type=1";
		data.put("url", columnPage);
		data.put("title", "健康资讯");
		data.put("showShareButton", "true");
		data.put("uuid", "");
		// The screen reads its settings from one HashMap extra named data, as the all-departments
		// screen passes it.
		CommonWebViewActivity list = open(CommonWebViewActivity.class, new Intent().putExtra("data", data));
		WebView page = (WebView) list.findViewById(R.id.webView);
		assertEquals(columnPage, shadowOf(page).getLastLoadedUrl());
		assertSame(list, shadowOf(page).getJavascriptInterface("jsObject"));

		// the page hands a tapped article to the app, which opens it in its place
		String articleUrl = "http://api.clinic-service.example" + ARTICLE_PAGE + "a1001.html";
		// getUuid finishes this list screen and starts a new web screen for the tapped article.
		list.getUuid("a1001", articleUrl);
		assertTrue(list.isFinishing());
		Intent next = expect(CommonWebViewActivity.class);
		CommonWebViewActivity article = open(CommonWebViewActivity.class, next);
		WebView articlePage = (WebView) article.findViewById(R.id.webView);
		assertEquals(articleUrl, shadowOf(articlePage).getLastLoadedUrl());
		View share = article.findViewById(R.id.iv_titlebar_right);
		// The share button stays hidden until the page reports it has fully loaded.
		assertEquals(View.GONE, share.getVisibility());
		// Progress 100 is the full load that shows the share button.
		shadowOf(articlePage).getWebChromeClient().onProgressChanged(articlePage, 100);
		assertEquals(View.VISIBLE, share.getVisibility());

		// Clearing the log first means logged sees only this share's lines.
		ShadowLog.clear();
		click(article, R.id.ll_right);
		// The shared page uses a different host than the loaded one, so the share address is built
		// by the app from the article, not copied from the web view.
		waitUntil("the share", () -> logged("shareUrl = http://api.healthtree-server.example/healthtree-patient/article/show/a1001.html"));
		assertTrue(logged("title = 秋季养生先养肺"));
	}

	@Test
	public void sharingAnArticleSendsItsTitleTextPictureAndPage() {
		ArticleDetailActivity article = open(ArticleDetailActivity.class, articleIntent("a2001"));
		ShadowLog.clear();
		click(article, R.id.ll_right);
		waitUntil("the share", () -> logged("shareUrl = http://api.patient-service.example/healthtree-patient/article/show/a2001.html"));
		assertTrue(logged("title = 高血压患者的饮食"));
		assertTrue(logged("content = 限盐是控制血压的第一步。"));
		// The picture is sent as the image service constant with the article's picture path as its
		// path parameter.
		assertTrue(logged("imgUrl = " + ConstantsValue.IMG_URL + "?path=placeholder.png"));

		// an article the server does not know has nothing to share
		ArticleDetailActivity unknown = open(ArticleDetailActivity.class, articleIntent("gone"));
		click(unknown, R.id.ll_right);
		waitUntil("the refusal", () -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(logged("获取文章详细信息失败"));
	}

	@Test
	public void drugPageOffersShareOnlyOnDrugPagesAndReloadsAfterALogin() {
		MedicalDetailActivity drug = open(MedicalDetailActivity.class, new Intent().putExtra("medicalId", "m1001"));
		WebView page = (WebView) drug.findViewById(R.id.webView);
		String url = "https://api.health-portal.example/healthtree-patient/drug.html?id=m1001";
		// The drug page URL is built from the medicalId extra.
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		View share = drug.findViewById(R.id.tv_titlebar_right);
		// onPageStarted sets the share button per page: a column list page hides it, while the
		// drug info page and the drug page show it.
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.health-portal.example/healthtree-patient/resource/shsapp2/pushPatientArticleList.htm", null);
		assertEquals(View.GONE, share.getVisibility());
		shadowOf(page).getWebViewClient().onPageStarted(page, "http://api.drug-info.example:8081/ykhhtml/druginfo/index.html?ids=m1001", null);
		assertEquals(View.VISIBLE, share.getVisibility());
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		assertEquals(View.VISIBLE, share.getVisibility());
		// the shop app is not installed: its market page opens in the web view
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://a.app.qq.com/o/simple.jsp?pkgname=com.jalriza.buymedicine"));

		// the page asks for a login; back logged in, it loads again
		drug.appLogin();
		Intent login = expect(LogInActivity.class);
		// Handing RESULT_OK back as the login screen's result should make the page reload exactly
		// once.
		shadowOf(drug).receiveResult(login, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	// ---- helpers

	/** Logs in; the screens that the login opened are left aside. */
	private static void logInHere() {
		logIn();
		// Drains every intent the login started, so the next expect sees only what the test itself
		// triggers.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Opens the home screen's health tab; the article list of the column it shows. */
	private static ListView healthTab(HomeActivity home) {
		click(home, R.id.tab_health_record);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The pager gets its adapter once the columns have been fetched.
		waitUntil("the columns", () -> pager.getAdapter() != null);
		return shownColumn(home);
	}

	/** The article list of the column shown now (a column loads half a second after it shows). */
	private static ListView shownColumn(HomeActivity home) {
		// Idling 600 ms covers the half-second delay before a shown column loads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		HealthSaidFragment said = (HealthSaidFragment) home.getSupportFragmentManager().findFragmentByTag("healthRecordFragment");
		for (Fragment f : said.getChildFragmentManager().getFragments()) {
			// The pager also keeps off-screen column fragments, so only the one visible to the
			// user with a created view counts as shown.
			if (f != null && f.getUserVisibleHint() && f.getView() != null)
				return (ListView) f.getView().findViewById(R.id.searchListView);
		}
		throw new AssertionError("no column shown");
	}

	private static ArticleDetailActivity openFirstArticle() {
		HomeActivity home = open(HomeActivity.class);
		ListView column = healthTab(home);
		// The seed data gives the first column three articles; row 1 is the first of them.
		waitUntil("the articles", () -> titles(column).size() == 3);
		row(column, 1).findViewById(R.id.rlArticleItem).performClick();
		return open(ArticleDetailActivity.class, expect(ArticleDetailActivity.class));
	}

	private static Intent articleIntent(String uuid) {
		// The host here is arbitrary; tests check only the path ending of article URLs.
		return new Intent().putExtra("uuid", uuid).putExtra("url", "http://api.healthtree.example" + ARTICLE_PAGE + uuid + ".html")
				.putExtra("title", "文章");
	}

	/** The article screen's root gets shorter (keyboard up) or back to the window's height. */
	private static void keyboard(ArticleDetailActivity article, boolean up) {
		View root = article.findViewById(R.id.keyBordLis);
		// The display height stands for the window's full height.
		int full = article.getWindowManager().getDefaultDisplay().getHeight();
		// Restoring full height first makes each call start from the keyboard-down state, whatever
		// the previous call left.
		if (root.getHeight() != full)
			root.layout(0, 0, root.getWidth(), full);
		// Halving the height is what the screen takes as the keyboard going up.
		if (up)
			root.layout(0, 0, root.getWidth(), full / 2);
	}

	private static void search(Activity activity, int searchViewId, String text) {
		ViewGroup searchView = (ViewGroup) activity.findViewById(searchViewId);
		// The text field is looked up among the search view's direct children; the search editor
		// action submits as the keyboard's search key would.
		for (int i = 0; i < searchView.getChildCount(); i++) {
			if (searchView.getChildAt(i) instanceof EditText) {
				EditText field = (EditText) searchView.getChildAt(i);
				field.setText(text);
				field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			}
		}
		// Idling runs whatever the search action posted before the caller checks for a started
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent expect(Class<? extends Activity> type) {
		// Waits for the next started intent and checks it targets the given class by name.
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return next;
	}

	private static ListAdapter wrapped(ListView list) {
		// Lists here carry header or footer views, so positions and counts are taken from the
		// wrapped adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** A row of a column: 0 is the banner, then the articles. */
	private static View row(ListView column, int position) {
		return wrapped(column).getView(position, null, column);
	}

	private static List<String> titles(ListView column) {
		List<String> titles = new ArrayList<String>();
		// Starting at 1 skips the banner row.
		for (int i = 1; i < wrapped(column).getCount(); i++)
			titles.add(text(row(column, i), R.id.tvTitle));
		return titles;
	}

	private static List<String> records(ListView list) {
		List<String> records = new ArrayList<String>();
		// No adapter yet reads as an empty history.
		if (list.getAdapter() == null)
			return records;
		for (int i = 0; i < wrapped(list).getCount(); i++)
			records.add((String) wrapped(list).getItem(i));
		return records;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> texts(ViewGroup group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Text views give their text; other groups are searched depth-first, so the texts come
			// in layout order.
			if (child instanceof TextView)
				texts.add(((TextView) child).getText().toString());
			else if (child instanceof ViewGroup)
				texts.addAll(texts((ViewGroup) child));
		}
		return texts;
	}

	private static boolean logged(String message) {
		// Only the healthtree tag is searched, and a message must match in full.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("healthtree")) {
			if (message.equals(item.msg))
				return true;
		}
		return false;
	}
}
