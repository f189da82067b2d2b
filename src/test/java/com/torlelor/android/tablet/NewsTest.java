package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.news.NewsCategoryContainerLayout;
import com.torlelor.android.tablet.views.news.NewsCategoryEditView;
import com.torlelor.android.tablet.views.news.NewsDataStore;

/** The News section on 10-inch and 7-inch screens, started from Main against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = NewsTest.TEN)
public class NewsTest {
    static final String TEN = "w1280dp-h800dp-land-mdpi", SEVEN = "w1024dp-h600dp-land-mdpi";
    private Main main;

    @Before
    public void setUp() throws Exception {
        // The app measures the screen once and never expects it to shrink; these tests change it.
        Field big = BloombergHelper.class.getDeclaredField("isBigTab");
        big.setAccessible(true);
        big.set(BloombergHelper.getInstance(), false);
        stubs.server.StandInServer.start();
        AppTestSupport.agreeEula();
        // Story downloads left running by an earlier test reopen the database: point it at this test's files.
        DatabaseManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        DatabaseManager.getInstance().close();
    }

    @After
    public void tearDown() {
        if (main != null) main.onDestroy();
    }

    private Main start() {
        main = AppTestSupport.startMain();
        assertTrue(AppTestSupport.runUntil(main, m -> box(m, 1) != null ? box(m, 1).hdl_0.txt.getText().length() > 0
                : ((ViewGroup) m.findViewById(R.id.list)).getChildCount() > 3, 20000));
        AppTestSupport.run(main, 1000);
        return main;
    }

    /**
     * Ends the slide of the screen just shown: the app activates a screen when its slide ends, and
     * Robolectric's ViewFlipper switches screens without running the slide.
     */
    private void slid() throws Exception {
        Animation in = ((ViewFlipper) main.getNewsContainerPanel().getView().findViewById(R.id.flipperPanel)).getInAnimation();
        Field l = Animation.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((Animation.AnimationListener) l.get(in)).onAnimationEnd(in);
        AppTestSupport.run(main, 1500);
    }

    private static View page(Main m) {
        return ((ViewFlipper) m.getNewsContainerPanel().getView().findViewById(R.id.flipperPanel)).getCurrentView();
    }

    private static NewsCategoryContainerLayout box(Main m, int i) {
        ViewGroup grid = (ViewGroup) page(m).findViewById(R.id.newsCatsContainer);
        return grid == null ? null : (NewsCategoryContainerLayout) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
    }

    private Object top() {
        return page(main).getTag();
    }

    private static String text(Object root, int id) {
        return ((TextView) (root instanceof View ? ((View) root).findViewById(id) : ((Main) root).findViewById(id))).getText().toString();
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 400, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 400, 0));
        AppTestSupport.run(main, 2000);
    }

    @Test
    public void categoriesComeFromServerAndDatabaseFeaturedFirst() {
        start();
        List<String> titles = new ArrayList<>(), selected = new ArrayList<>();
        for (Category c : NewsDataStore.getInstance().getCategories()) {
            titles.add(c.title);
            if (c.checked) selected.add(c.title);
        }
        assertEquals("[Featured, Worldwide, Exclusive, Markets, Economy, Technology, Energy, Most Read]", titles.toString());
        assertEquals("[Featured, Worldwide, Exclusive, Technology, Most Read]", selected.toString());
        assertEquals("topworldwide", NewsDataStore.getInstance().getCategories().get(1).uri);
    }

    @Test
    public void gridShowsSixBoxesAndPagesBySwipe() {
        start();
        NewsCategoryContainerLayout featured = box(main, 0), world = box(main, 1);
        assertEquals("Featured", featured.catNameTextView.getText().toString());
        assertEquals("Acme beats estimates as widget orders surge", featured.hdl_0.txt.getText().toString());
        assertTrue(featured.hdl_0.sum.getText().toString().startsWith("Profit rose 12%"));
        AppTestSupport.runUntil(main, m -> box(m, 0).hdl_0.img.getDrawable() != null, 5000);
        assertTrue(featured.hdl_0.img.getDrawable() != null);
        assertEquals("WORLDWIDE", world.catNameTextView.getText().toString());
        assertEquals("Central bank holds rates and signals patience", world.hdl_1.txt.getText().toString());
        assertTrue(world.hdl_1.ago.getText().toString().matches("3[56] minutes ago"));
        assertTrue(world.hdl_1.date.getText().toString().matches("\\d+/\\d+"));
        assertEquals("Tap to add news", box(main, 5).catNameTextView.getText().toString());
        box(main, 5).catNamePanel.performClick();
        AppTestSupport.run(main, 1500);
        ListView list = (ListView) ((NewsCategoryEditView) top()).getView().findViewById(R.id.list);
        row(list, "Markets").findViewById(R.id.checked).performClick();
        row(list, "Economy").findViewById(R.id.checked).performClick();
        save(list);
        assertEquals("[true, false]", dots());
        swipe(1000, 100);
        assertEquals(List.of("MOST READ", "Tap to add news"), boxTitles().subList(0, 2));
        assertEquals("[false, true]", dots());
        swipe(100, 1000);
        assertEquals("WORLDWIDE", box(main, 1).catNameTextView.getText().toString());
        assertEquals("[true, false]", dots());
    }

    @Test
    public void boxTitleOpensTheCategoryPage() throws Exception {
        start();
        box(main, 1).catNamePanel.performClick();
        slid();
        View top = page(main).findViewById(R.id.custHdl_0);
        assertTrue(AppTestSupport.runUntil(main, m -> text(top, R.id.cust_news_hdl_row_with_sum_img_sum).length() > 0, 5000));
        assertEquals("WORLDWIDE", text(page(main), R.id.catHdlsViewCatName));
        assertEquals("Acme beats estimates as widget orders surge", text(top, R.id.cust_news_hdl_row_with_sum_img_txt));
        assertTrue(text(top, R.id.cust_news_hdl_row_with_sum_img_sum).startsWith("Acme Widgets Inc said"));
        assertEquals(4, ((ViewGroup) page(main).findViewById(R.id.normHdlLstLinLayout)).getChildCount());
    }

    @Test
    @Config(qualifiers = SEVEN)
    public void sevenInchListShowsFeaturedAndGroupsAndKeepsTheirState() {
        start();
        ExpandableListView list = (ExpandableListView) page(main).findViewById(R.id.list);
        WebView featured = (WebView) list.getChildAt(0);
        assertTrue(Shadows.shadowOf(featured).getLastLoadDataWithBaseURL().data.contains("Acme beats estimates as widget orders surge"));
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) groups.add(((Category) list.getExpandableListAdapter().getGroup(g)).title);
        assertEquals("[Worldwide, Exclusive, Technology, Most Read]", groups.toString());
        for (int k = 0; k < list.getChildCount(); k++)
            if ("EXCLUSIVE".equals(list.getChildAt(k).getTag() instanceof Category ? text(list.getChildAt(k), R.id.title) : ""))
                list.performItemClick(list.getChildAt(k), list.getFirstVisiblePosition() + k, 0);
        AppTestSupport.run(main, 1000);
        assertTrue(list.isGroupExpanded(1));
        View row = list.getChildAt(2);
        assertEquals("Ironclad Bancorp weighs sale of card unit", text(row, R.id.headline));
        assertTrue(text(row, R.id.date).matches("\\d+/\\d+"));
        assertEquals("1 hour ago", text(row, R.id.time));
        main.onDestroy();
        start();
        list = (ExpandableListView) page(main).findViewById(R.id.list);
        assertTrue(list.isGroupExpanded(1));
        assertTrue(!list.isGroupExpanded(2));
    }

    private String story() {
        WebView w = (WebView) page(main).findViewById(R.id.webview);
        return w == null || Shadows.shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : Shadows.shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void headlineOpensStoryWithPagingAndOtherArticles() throws Exception {
        start();
        box(main, 1).hdl_0.performClick();
        slid();
        AppTestSupport.runUntil(main, m -> story().contains("Acme beats"), 5000);
        String html = story();
        assertTrue(html.contains("<div class=\"headline\">Acme beats estimates as widget orders surge</div>"));
        assertTrue(html.matches(".*<span class=\"T03\">1[23] minutes ago</span>.*"));
        assertTrue(html.contains("<img class=\"attch\" src=\"http://content-api.example/img/S1001.png\""));
        assertTrue(html.contains("The shares rose in New York trading.</p><table"));
        assertEquals("1 of 6", text(page(main), R.id.headerTitle));
        page(main).findViewById(R.id.btnHeaderNewsDetailsViewPageDown).performClick();
        AppTestSupport.runUntil(main, m -> story().contains("Central bank holds"), 5000);
        assertEquals("2 of 6", text(page(main), R.id.headerTitle));
        swipe(100, 1000);
        AppTestSupport.runUntil(main, m -> story().contains("Acme beats"), 5000);
        assertEquals("1 of 6", text(page(main), R.id.headerTitle));
        ViewGroup list = (ViewGroup) page(main).findViewById(R.id.list);
        assertEquals(0xff8c8c8c, headline(list, "Acme beats estimates as widget orders surge").getCurrentTextColor());
        TextView oil = headline(list, "Oil climbs as inventories fall for a fourth week");
        assertEquals(0xffffffff, oil.getCurrentTextColor());
        ((View) oil.getParent()).performClick();
        assertTrue(AppTestSupport.runUntil(main, m -> story().contains("Oil climbs"), 5000));
        assertEquals("3 of 6", text(page(main), R.id.headerTitle));
        assertEquals(0xff8c8c8c, headline(list, "Oil climbs as inventories fall for a fourth week").getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = SEVEN)
    public void featuredPanelOpensStoryFromStoryDataHost() throws Exception {
        preload(false); // nothing cached: the story comes from the story-data host
        start();
        WebView featured = (WebView) ((ViewGroup) page(main).findViewById(R.id.list)).getChildAt(0);
        // the panel's page calls this on a tap
        Object js = Shadows.shadowOf(featured).getJavascriptInterface("JavaCallback");
        Method click = js.getClass().getDeclaredMethod("onFeaturedPanelClicked");
        click.setAccessible(true);
        click.invoke(js);
        AppTestSupport.run(main, 200);
        slid();
        assertTrue(AppTestSupport.runUntil(main, m -> story().contains("</body>"), 5000));
        String html = story();
        assertTrue(html.contains("<div class=\"headline\">Acme beats estimates as widget orders surge</div>"));
        assertTrue(html.contains("<img class=\"attch\" src=\"http://content-api.example/img/S1001.png\""));
        assertTrue(html.contains("<div class=\"imgdesc\" id=\"img_desc\">Acme assembly line</div>"));
        assertTrue(html.contains("<p>The shares rose in New York trading.</p></body>"));
        assertTrue(!html.contains("playVideo"));
    }

    private static void preload(boolean on) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torlelor.android.tablet.consumer.settings", 0).edit()
                .putBoolean("com.torlelor.android.tablet.consumer.settings.preload_key", on).commit();
    }

    /** Opens the first headline of the Worldwide box (10-inch) or group (7-inch) and waits for its story. */
    private void openStory() throws Exception {
        if (box(main, 1) != null) box(main, 1).hdl_0.performClick();
        else {
            ExpandableListView list = (ExpandableListView) page(main).findViewById(R.id.list);
            list.expandGroup(0);
            AppTestSupport.run(main, 500);
            ((View) headline(list, "Acme beats estimates as widget orders surge").getParent()).performClick();
        }
        slid();
        assertTrue(AppTestSupport.runUntil(main, m -> story().contains("Acme beats"), 5000));
    }

    @Test
    @Config(qualifiers = SEVEN)
    public void shareSendsTheStoryThroughAChooser() throws Exception {
        start();
        WebView featured = (WebView) ((ViewGroup) page(main).findViewById(R.id.list)).getChildAt(0);
        openStory();
        // the featured panel shows the same story, now read
        assertTrue(AppTestSupport.runUntil(main, m -> Shadows.shadowOf(featured).getLastLoadDataWithBaseURL().data.contains(".headline{color:#8c8c8c}"), 3000));
        page(main).findViewById(R.id.btnHeaderNewsDetailsViewRight).performClick();
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("News: Acme beats estimates as widget orders surge", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Sent from the Business News tablet app\n\nAcme Widgets Inc said .*"
                + "New York trading\\.\n+Find out more in the Business News app\\."));
    }

    @Test
    public void fontSizeChangesTheStoryTextAndIsKept() throws Exception {
        start();
        openStory();
        page(main).findViewById(R.id.btnHeaderNewsDetailsViewFontSize).performClick();
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        WebSettings w = ((WebView) page(main).findViewById(R.id.webview)).getSettings();
        assertEquals(100, w.getTextZoom());
        popup.findViewById(R.id.btnFontSizeLarge).performClick();
        assertEquals(150, w.getTextZoom());
        popup.findViewById(R.id.btnFontSizeSmall).performClick();
        popup.findViewById(R.id.btnFontSizeSmall).performClick();
        assertEquals(75, w.getTextZoom());
        main.onDestroy();
        start();
        openStory();
        assertEquals(75, ((WebView) page(main).findViewById(R.id.webview)).getSettings().getTextZoom());
    }

    private String status() {
        return text(main, R.id.statusBar);
    }

    @Test
    public void refreshDownloadsAgainAndShowsTheUpdateTime() {
        start();
        TextView last = (TextView) page(main).findViewById(R.id.last_update);
        last.setText("");
        page(main).findViewById(R.id.btnHeaderLeft).performClick();
        assertEquals("Downloading…", status());
        assertTrue(AppTestSupport.runUntil(main, m -> status().isEmpty() && last.getText().toString().startsWith("Last updated: "), 5000));
    }

    @Test
    public void offlineShowsStoredHeadlinesAndStories() throws Exception {
        start();
        stubs.server.StandInServer.stop();
        main.onDestroy();
        start();
        assertEquals("Central bank holds rates and signals patience", box(main, 1).hdl_1.txt.getText().toString());
        openStory();
        assertTrue(story().contains("The shares rose in New York trading."));
    }

    @Test
    public void preloadSettingDecidesWhetherStoriesAreStored() {
        preload(false);
        start();
        assertEquals(null, DatabaseManager.getInstance().getNews("S1014", true));
        AppTestSupport.selectMenu(main, 4);
        main.findViewById(R.id.newsCheckbox).performClick();
        AppTestSupport.selectMenu(main, 0);
        page(main).findViewById(R.id.btnHeaderLeft).performClick();
        assertTrue(AppTestSupport.runUntil(main, m -> DatabaseManager.getInstance().getNews("S1014", true) != null, 5000));
    }

    private static TextView headline(ViewGroup list, String title) {
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView t = (TextView) list.getChildAt(k).findViewById(R.id.headline);
            if (t != null && t.getText().toString().equals(title)) return t;
        }
        throw new AssertionError(title);
    }

    /** Which pagination dots are full. */
    private String dots() {
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.banner);
        ViewGroup dots = (ViewGroup) ((ViewGroup) banner.findViewWithTag("paginationTable")).getChildAt(0);
        List<Boolean> full = new ArrayList<>();
        for (int i = 0; i < dots.getChildCount(); i++)
            if (dots.getChildAt(i).getVisibility() == View.VISIBLE) full.add(Shadows.shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.paginationdot_full);
        return full.toString();
    }

    /** Opens the category editor from the headline header and returns its list. */
    private ListView editor() {
        main.getNewsContainerPanel().getView().findViewById(R.id.btnHeaderRight).performClick();
        AppTestSupport.run(main, 1500);
        return (ListView) ((NewsCategoryEditView) top()).getView().findViewById(R.id.list);
    }

    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.label).equals(title)) return list.getChildAt(i);
        throw new AssertionError(title);
    }

    private void save(ListView list) {
        ((View) list.getParent().getParent()).findViewById(R.id.btnHeaderRight).performClick();
        AppTestSupport.run(main, 3000);
    }

    private List<String> boxTitles() {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < 6; i++) t.add(box(main, i).catNameTextView.getText().toString());
        return t;
    }

    @Test
    public void editorChecksUnchecksReordersAndSavesAcrossRestart() {
        start();
        ListView list = editor();
        assertEquals(7, list.getCount());
        assertTrue(((CheckBox) row(list, "Worldwide").findViewById(R.id.checked)).isChecked());
        row(list, "Worldwide").findViewById(R.id.checked).performClick();
        row(list, "Markets").findViewById(R.id.checked).performClick();
        // drag Technology by its handle to the top
        View icon = row(list, "Technology").findViewById(R.id.icon);
        float x = ((View) icon.getParent()).getLeft() + icon.getLeft() + 5, y = row(list, "Technology").getTop() + icon.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 5, 0));
        AppTestSupport.run(main, 500);
        save(list);
        List<String> order = List.of("Featured", "TECHNOLOGY", "EXCLUSIVE", "MARKETS", "MOST READ", "Tap to add news");
        assertEquals(order, boxTitles());
        main.onDestroy();
        start();
        assertEquals(order, boxTitles());
    }
}
