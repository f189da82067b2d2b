/*
 * Runs the News section end to end against StandInServer on two configurations: the default
 * 1280x800 (TEN) and 1024x600 (SEVEN). On TEN the front page is a grid of category boxes paged by
 * swipes. On SEVEN it is an expandable list whose first child is a WebView featured panel. Helpers
 * reach the current page through the news panel's flipper, fake touches and pinches with
 * hand-built MotionEvents, and end each slide by calling the animation's listener directly. setUp
 * resets a shared screen flag and the database, and tearDown waits out story downloads before
 * destroying Main.
 */
package com.torlelor.android.tablet;

import static com.torlelor.android.tablet.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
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

import com.admarvel.android.ads.AdMarvelView;
import com.torlelor.android.tablet.entities.Category;
import com.torlelor.android.tablet.entities.ReusableBitmap;
import com.torlelor.android.tablet.managers.DatabaseManager;
import com.torlelor.android.tablet.util.BloombergHelper;
import com.torlelor.android.tablet.views.news.NewsCategoryContainerLayout;
import com.torlelor.android.tablet.views.news.NewsDataStore;

/** The News section from the app's start against the stand-in server, on 10-inch and 7-inch screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = NewsTest.TEN)
public class NewsTest {
    /**
     * Screen qualifiers; the class runs on TEN unless a test overrides it with SEVEN.
     */
    static final String TEN = "w1280dp-h800dp-land-mdpi", SEVEN = "w1024dp-h600dp-land-mdpi";
    /**
     * Headline of the first Featured and Worldwide story as served; several tests find rows by it.
     */
    static final String ACME = "Acme beats estimates as widget orders surge";
    /**
     * Opaque gray used for the headline of a story already read; readStory shows an unread one is
     * white.
     */
    static final int GRAY = 0xff8c8c8c;
    private Main main;

    @Before
    public void setUp() throws Exception {
        // The app measures the screen once; these tests change it.
        Field big = BloombergHelper.class.getDeclaredField("isBigTab");
        big.setAccessible(true);
        // Set to false on the shared instance before every test, whatever an earlier test on the
        // other configuration left there.
        big.set(BloombergHelper.getInstance(), false);
        stubs.server.StandInServer.start();
        AppTestSupport.agreeEula();
        // Downloads left running by an earlier test reopen the database: point it at this test's files.
        DatabaseManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        DatabaseManager.getInstance().close();
    }

    @After
    public void tearDown() {
        // A test that never set main has nothing to wait for or destroy.
        if (main == null) return;
        // Downloads still running belong to this test: its database, its main looper.
        AppTestSupport.runUntil(main, m -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("downloadNewsStories")), 5000);
        // Half a second more lets work that the downloads posted to the looper run before Main is
        // destroyed.
        AppTestSupport.run(main, 500);
        main.onDestroy();
    }

    private void start() {
        main = AppTestSupport.startMain();
        // Ready when either layout has content. On the grid, box 1's first headline has text; on
        // the list layout, where box returns null, more than three list children are laid out.
        assertTrue(AppTestSupport.runUntil(main, m -> box(m, 1) != null ? box(m, 1).hdl_0.txt.length() > 0
                : ((ViewGroup) m.findViewById(R.id.list)).getChildCount() > 3, 20000));
        AppTestSupport.run(main, 1000);
    }

    private boolean until(AppTestSupport.Condition c) {
        // Waits up to 5 s, which runUntil stretches to at most 20 s of wall time.
        return AppTestSupport.runUntil(main, c, 5000);
    }

    private String title() {
        return text(page(main), R.id.headerTitle);
    }

    private View find(int id) {
        return page(main).findViewById(id);
    }

    private void restart() {
        // Destroys Main and starts a new one, which reads whatever the first one saved.
        main.onDestroy();
        start();
    }

    // The app activates a screen at the end of its slide, which Robolectric's ViewFlipper skips.
    private void slid() throws Exception {
        // Only the in-animation's listener is fired, with that animation; 1.5 s of clock then lets
        // the activated screen load.
        Animation in = flipper(main).getInAnimation();
        // Animation has no getter for its listener, so the private field is read by reflection.
        Field l = Animation.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((Animation.AnimationListener) l.get(in)).onAnimationEnd(in);
        AppTestSupport.run(main, 1500);
    }

    static ViewFlipper flipper(Main m) {
        // Goes through the news panel's own flipper, not the main one that holds the sections.
        return (ViewFlipper) m.getNewsContainerPanel().getView().findViewById(R.id.flipperPanel);
    }

    private static View page(Main m) {
        return flipper(m).getCurrentView();
    }

    private static NewsCategoryContainerLayout box(Main m, int i) {
        ViewGroup grid = (ViewGroup) page(m).findViewById(R.id.newsCatsContainer);
        // null on a page without the grid, as on SEVEN; otherwise box i is the first child of grid
        // cell i.
        return grid == null ? null : (NewsCategoryContainerLayout) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
    }

    private List<String> boxTitles() {
        List<String> t = new ArrayList<>();
        // Needs six boxes on the current page, or box returns null or the cell is missing.
        for (int i = 0; i < 6; i++) t.add(box(main, i).catNameTextView.getText().toString());
        return t;
    }

    private void click(int id) {
        find(id).performClick();
    }

    private String status() {
        return text(main.findViewById(R.id.main), R.id.statusBar);
    }

    private static String html(View webView) {
        // Empty for a missing view, so conditions can poll before the WebView exists.
        return webView == null ? "" : Shadows.shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }

    private String story() {
        return html(find(R.id.webview));
    }

    private static TextView headline(ViewGroup list, String title) {
        for (int k = 0; k < list.getChildCount(); k++) {
            TextView t = (TextView) list.getChildAt(k).findViewById(R.id.headline);
            if (t != null && t.getText().toString().equals(title)) return t;
        }
        // Fails with the missing title as the message rather than returning null.
        throw new AssertionError(title);
    }

    // Down at the first point, through the others, up at the last.
    private void gesture(View target, float... xy) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t, and event times step 25 ms per index, so points at i = 0,
        // 2, 4 get t, t+50 and t+100. The first point is DOWN and the last is UP, with MOVE
        // between; with only two points there is no MOVE.
        for (int i = 0; i < xy.length; i += 2)
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        // 2 s of clock lets any page change or animation finish.
        AppTestSupport.run(main, 2000);
    }

    // Two fingers down at x a and b, moved to a2 and b2, then lifted: the first one first.
    private void pinch(float a, float b, float a2, float b2) {
        View v = main.getWindow().getDecorView();
        v.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, a));
        // POINTER_DOWN with index 1 in the action's pointer-index bits: the second finger goes
        // down while the first stays.
        v.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a, b));
        v.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, a2, b2));
        // With no index in the action, POINTER_UP names pointer index 0, so the first finger lifts
        // while the second stays down.
        v.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, a2, b2));
        // NaN leaves the first finger out, so the final UP carries only the second finger, at b2.
        v.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, Float.NaN, b2));
        AppTestSupport.run(main, 2000);
    }

    // One event with a finger at each x given, at y 400; a NaN x means that finger has lifted.
    private static MotionEvent fingers(int action, float... xs) {
        ArrayList<MotionEvent.PointerProperties> ids = new ArrayList<>();
        ArrayList<MotionEvent.PointerCoords> at = new ArrayList<>();
        for (int i = 0; i < xs.length; i++) {
            // Skipping a NaN keeps each remaining pointer's id equal to its argument position, so
            // the second finger keeps id 1 after the first lifts.
            if (Float.isNaN(xs[i])) continue;
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.id = i;
            p.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = xs[i];
            c.y = 400;
            ids.add(p);
            at.add(c);
        }
        long t = SystemClock.uptimeMillis();
        // Makes a touchscreen event with the gathered pointers, meta state, button state, device
        // id, edge flags and flags all 0, and precision 1 on both axes; down and event time are
        // both now.
        return MotionEvent.obtain(t, t, action, ids.size(), ids.toArray(new MotionEvent.PointerProperties[0]),
                at.toArray(new MotionEvent.PointerCoords[0]), 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // A swipe to the left goes forward.
    private void swipe(float fromX, float toX) {
        // The repeated last point makes the gesture down at fromX, move to toX, then up at toX,
        // all at y 400.
        gesture(main.getWindow().getDecorView(), fromX, 400, toX, 400, toX, 400);
    }

    private ListView editor(View button) {
        // After 1.5 s of clock, the editor's rows are read from the list of the page now shown.
        button.performClick();
        AppTestSupport.run(main, 1500);
        return (ListView) find(R.id.list);
    }

    static CheckBox check(ListView list, String title) {
        // Only rows currently laid out are searched.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.label).equals(title)) return (CheckBox) list.getChildAt(i).findViewById(R.id.checked);
        throw new AssertionError(title);
    }

    private void save() {
        click(R.id.btnHeaderRight);
        // 3 s of clock lets the save rebuild the page.
        AppTestSupport.run(main, 3000);
    }

    // The first Worldwide headline, from its box (10-inch) or group (7-inch).
    private void openStory() throws Exception {
        if (box(main, 1) != null) box(main, 1).hdl_0.performClick();
        else {
            ExpandableListView list = (ExpandableListView) find(R.id.list);
            list.expandGroup(0);
            AppTestSupport.run(main, 500);
            ((View) headline(list, ACME).getParent()).performClick();
        }
        slid();
        // The story counts as open once its WebView has been given HTML containing the headline.
        assertTrue(until(m -> story().contains(ACME)));
    }

    private static void preload(boolean on) {
        // Written straight into the settings before Main starts. With it off, preloadSetting shows
        // story S1014 is not stored after start.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torlelor.android.tablet.consumer.settings", 0).edit()
                .putBoolean("com.torlelor.android.tablet.consumer.settings.preload_key", on).commit();
    }

    @Test
    public void categoriesFeaturedFirst() {
        start();
        StringBuilder cats = new StringBuilder(); // selected ones with their uri
        // Appends title=uri; for checked categories and title; alone for unchecked ones, e.g.
        // Markets;.
        for (Category c : NewsDataStore.getInstance().getCategories()) cats.append(c.title).append(c.checked ? "=" + c.uri : "").append(";");
        assertTrue(cats.toString().startsWith("Featured=http://content-api.example/apps/servlet/GetFeaturedNews?"));
        assertTrue(cats.toString().endsWith(";Worldwide=topworldwide;Exclusive=exclusive;Markets;Economy;Technology=technology;Energy=energy;Most Read=mostread;"));
    }

    @Test
    public void gridOfSixPagesBySwipe() {
        start();
        NewsCategoryContainerLayout featured = box(main, 0), world = box(main, 1);
        assertEquals(ACME, featured.hdl_0.txt.getText().toString());
        assertTrue(featured.hdl_0.sum.getText().toString().startsWith("Profit rose 12%"));
        assertTrue(until(m -> pictureShown(featured)));
        NewsDataStore.getInstance().getImage(((ReusableBitmap) featured.hdl_0.img.getTag()).url); // another view holds the picture too
        assertEquals("WORLDWIDE", world.catNameTextView.getText().toString());
        assertEquals("Central bank holds rates and signals patience", world.hdl_1.txt.getText().toString());
        // The pattern accepts an age of 35 or 36 minutes, as the served time is measured against
        // the current clock.
        assertTrue((world.hdl_1.date.getText() + " " + world.hdl_1.ago.getText()).matches("\\d+/\\d+ 3[56] minutes ago"));
        ListView list = editor(find(R.id.btnHeaderRight));
        // Six categories start checked, and Markets makes a seventh, which sends Most Read onto a
        // second page.
        check(list, "Markets").performClick();
        save();
        assertTrue(pictureShown(box(main, 0))); // the rebuilt grid still shows the picture
        // Two dots, the first full: page one of two is shown.
        assertEquals("[true, false]", dots());
        swipe(1000, 100);
        // Page two holds the seventh category and an empty slot titled Tap to add news.
        assertEquals(List.of("MOST READ", "Tap to add news"), boxTitles().subList(0, 2));
        assertEquals("[false, true]", dots());
        swipe(100, 1000);
        assertEquals("WORLDWIDE", box(main, 1).catNameTextView.getText().toString());
        assertEquals("[true, false]", dots());
        swipe(1000, 100);
        // The editor opened from the empty slot lists seven rows, as it does from the header
        // button.
        assertEquals(7, editor(box(main, 1).catNamePanel).getCount()); // the empty slot offers to add news
    }

    @Test
    public void secondPageAfterARestartPagesBackAndForth() {
        start();
        check(editor(find(R.id.btnHeaderRight)), "Markets").performClick();
        save();
        swipe(1000, 100);
        main.onDestroy();
        main = AppTestSupport.startMain(); // opens on the second page
        assertTrue(until(m -> box(m, 0) != null && box(m, 0).catNameTextView.getText().toString().equals("MOST READ")));
        swipe(100, 1000);
        assertEquals("WORLDWIDE", box(main, 1).catNameTextView.getText().toString());
        swipe(1000, 100);
        assertEquals(List.of("MOST READ", "Tap to add news"), boxTitles().subList(0, 2));
        // The flipper holds exactly two pages after the swipes.
        assertEquals(2, flipper(main).getChildCount());
        swipe(100, 1000); // the saved page outlives the test: back to the first one
    }

    private static boolean pictureShown(NewsCategoryContainerLayout box) {
        ImageView img = box.hdl_0.img;
        // The cast assumes the image's drawable is a BitmapDrawable whenever the tag is a
        // ReusableBitmap.
        return img.getTag() instanceof ReusableBitmap && ((BitmapDrawable) img.getDrawable()).getBitmap() != null;
    }

    // Which pagination dots are full.
    private String dots() {
        ViewGroup row = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner).findViewWithTag("paginationTable")).getChildAt(0);
        List<Boolean> full = new ArrayList<>();
        // The banner's view tagged paginationTable keeps its dots in its first child row. Hidden
        // dots are skipped, leaving one entry per page, true where the drawable came from
        // paginationdot_full.
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i).getVisibility() == View.VISIBLE)
                full.add(Shadows.shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.paginationdot_full);
        return full.toString();
    }

    @Test
    public void categoryPage() throws Exception {
        start();
        box(main, 1).catNamePanel.performClick();
        slid();
        View top = find(R.id.custHdl_0);
        assertTrue(until(m -> text(top, R.id.cust_news_hdl_row_with_sum_img_sum).startsWith("Acme Widgets Inc said")));
        assertEquals("WORLDWIDE", text(page(main), R.id.catHdlsViewCatName));
        assertEquals(ACME, text(top, R.id.cust_news_hdl_row_with_sum_img_txt));
        // Four plain headlines follow the top one.
        assertEquals(4, ((ViewGroup) find(R.id.normHdlLstLinLayout)).getChildCount());
    }

    @Test
    @Config(qualifiers = SEVEN)
    public void sevenInchListKeepsGroupState() {
        start();
        ExpandableListView list = (ExpandableListView) find(R.id.list);
        // On SEVEN the first list child is the featured WebView, whose HTML carries the first
        // story's headline and summary.
        assertTrue(html(list.getChildAt(0)).contains(ACME));
        assertTrue(html(list.getChildAt(0)).contains("<div class=\"summary\">Profit rose 12% on record demand for industrial widgets.</div>"));
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) groups.add(((Category) list.getExpandableListAdapter().getGroup(g)).title);
        // Featured, shown in the panel, and the unchecked Markets and Economy are not groups.
        assertEquals("[Worldwide, Exclusive, Technology, Energy, Most Read]", groups.toString());
        // Searches the laid-out children from the bottom for the EXCLUSIVE header and taps it,
        // expanding group 1.
        for (int k = list.getChildCount() - 1; k >= 0; k--) {
            View g = list.getChildAt(k);
            if (g.getTag() instanceof Category && text(g, R.id.title).equals("EXCLUSIVE")) list.performItemClick(g, list.getPositionForView(g), 0);
        }
        AppTestSupport.run(main, 1000);
        View row = (View) headline(list, "Ironclad Bancorp weighs sale of card unit").getParent();
        assertTrue((text(row, R.id.date) + " " + text(row, R.id.time)).matches("\\d+/\\d+ 1 hour ago"));
        restart();
        list = (ExpandableListView) find(R.id.list);
        // Expansion survives the restart: Exclusive, group 1, open and Technology, group 2,
        // closed.
        assertTrue(list.isGroupExpanded(1) && !list.isGroupExpanded(2));
    }

    @Test
    public void readStory() throws Exception {
        start();
        openStory();
        String html = story();
        assertTrue(html.contains("<div class=\"headline\">" + ACME + "</div>"));
        // The story's age may read 12 or 13 minutes.
        assertTrue(html.matches(".*<span class=\"T03\">1[23] minutes ago</span>.*"));
        assertTrue(html.contains("<img class=\"attch\" src=\"http://content-api.example/img/S1001.png\""));
        assertTrue(html.contains("The shares rose in New York trading.</p><table"));
        // The title counts through the stories of the open category: first of six.
        assertEquals("1 of 6", title());
        // The banner ad asks for the site id that the app config gives this category.
        assertTrue(until(m -> "90015".equals(((AdMarvelView) m.findViewById(R.id.mainAd)).lastSiteId)));
        click(R.id.btnHeaderNewsDetailsViewPageDown);
        assertTrue(until(m -> story().contains("Central bank holds")));
        assertEquals("2 of 6", title());
        pinch(200, 600, 305, 695); // the first finger lifts first, far from where the second ends
        // The pinch leaves the second story shown.
        assertEquals("2 of 6", title());
        // A swipe to the right goes back to the previous story.
        swipe(100, 1000);
        assertTrue(until(m -> story().contains(ACME)));
        ViewGroup list = (ViewGroup) find(R.id.list);
        // In the other-articles list, the read story's headline is gray and the unread oil story's
        // is white until it is opened.
        assertEquals(GRAY, headline(list, ACME).getCurrentTextColor());
        String oil = "Oil climbs as inventories fall for a fourth week";
        assertEquals(0xffffffff, headline(list, oil).getCurrentTextColor());
        ((View) headline(list, oil).getParent()).performClick();
        assertTrue(until(m -> story().contains("Oil climbs")));
        assertEquals("3 of 6", title());
        assertEquals(GRAY, headline(list, oil).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = SEVEN)
    public void featuredStoryFromStoryDataHost() throws Exception {
        preload(false); // nothing stored: the story comes from the story-data host
        start();
        WebView featured = (WebView) ((ViewGroup) find(R.id.list)).getChildAt(0);
        // JavaCallback is the object the panel's page reaches through the WebView's JavaScript
        // bridge.
        Object js = Shadows.shadowOf(featured).getJavascriptInterface("JavaCallback");
        Method tap = js.getClass().getDeclaredMethod("onFeaturedPanelClicked"); // what the panel's page calls
        tap.setAccessible(true);
        tap.invoke(js);
        AppTestSupport.run(main, 200);
        slid();
        // Waits for the closing body tag, so the checks below see the whole page.
        assertTrue(until(m -> story().contains("</body>")));
        String html = story();
        assertTrue(html.contains("<div class=\"headline\">" + ACME + "</div>"));
        assertTrue(html.contains("src=\"http://content-api.example/img/S1001.png\""));
        assertTrue(html.contains("<p>The shares rose in New York trading.</p></body>"));
        assertTrue(!html.contains("playVideo"));
    }

    @Test
    @Config(qualifiers = SEVEN)
    public void share() throws Exception {
        start();
        View featured = ((ViewGroup) find(R.id.list)).getChildAt(0);
        openStory();
        // the featured panel shows this story too, now in the read colour
        assertTrue(until(m -> html(featured).contains(".headline{color:#8c8c8c}")));
        click(R.id.btnHeaderNewsDetailsViewRight);
        // The share button starts a chooser; the send intent is carried as its EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("News: " + ACME, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // (?s) lets .* cross the newlines between the opening line, the story text and the Find
        // out more footer.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Sent from the Business News tablet app\n\nAcme Widgets .*trading\\.\n+Find out more.*"));
        // back to the first story before the second one's list of other articles is in: one list
        click(R.id.btnHeaderNewsDetailsViewPageDown);
        assertTrue(until(m -> story().contains("Central bank holds")));
        click(R.id.btnHeaderNewsDetailsViewPageUp);
        assertTrue(until(m -> story().contains(ACME)));
        AppTestSupport.run(main, 1000);
        // Counts panel children whose text starts with the other-articles label; exactly one list
        // must remain.
        ViewGroup panel = (ViewGroup) find(R.id.panel);
        int lists = 0;
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) instanceof TextView
                    && ((TextView) panel.getChildAt(i)).getText().toString().startsWith(main.getString(R.string.other_articles))) lists++;
        assertEquals(1, lists);
    }

    @Test
    public void fontSizeIsKept() throws Exception {
        start();
        openStory();
        click(R.id.btnHeaderNewsDetailsViewFontSize);
        // The font-size button opens a popup, reached through the latest popup Robolectric
        // recorded.
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        WebView w = (WebView) find(R.id.webview);
        assertEquals(100, w.getSettings().getTextZoom());
        popup.findViewById(R.id.btnFontSizeLarge).performClick();
        assertEquals(150, w.getSettings().getTextZoom());
        popup.findViewById(R.id.btnFontSizeSmall).performClick();
        popup.findViewById(R.id.btnFontSizeSmall).performClick();
        // Large sets 150, and two Small taps from there end at 75.
        assertEquals(75, w.getSettings().getTextZoom());
        restart();
        openStory();
        // The chosen zoom outlasts a restart.
        assertEquals(75, ((WebView) find(R.id.webview)).getSettings().getTextZoom());
    }

    @Test
    public void customiseCategories() {
        start();
        View grid = page(main);
        editor(find(R.id.btnHeaderRight));
        save();
        assertSame(grid, page(main)); // a Save without changes keeps the grid
        ListView list = editor(find(R.id.btnHeaderRight));
        assertEquals(7, list.getCount());
        assertTrue(check(list, "Worldwide").isChecked());
        check(list, "Worldwide").performClick();
        check(list, "Markets").performClick();
        // The row is two levels above its checkbox; its icon is the drag handle.
        View tech = (View) check(list, "Technology").getParent().getParent(), icon = tech.findViewById(R.id.icon);
        // Touch point 5 px inside the handle, in list coordinates: row top plus icon top, and the
        // icon parent's left plus icon left.
        float y = tech.getTop() + icon.getTop() + 5;
        float x = ((View) icon.getParent()).getLeft() + icon.getLeft() + 5;
        gesture(list, x, y, x, y / 2, x, 5, x, 5); // by its handle to the top
        save();
        // Worldwide is off and Markets on, which keeps six boxes; Technology is first after
        // Featured, which stays first and keeps its case.
        List<String> order = List.of("Featured", "TECHNOLOGY", "EXCLUSIVE", "MARKETS", "ENERGY", "MOST READ");
        assertEquals(order, boxTitles());
        restart();
        assertEquals(order, boxTitles());
    }

    @Test
    public void refresh() {
        start();
        TextView last = (TextView) find(R.id.last_update);
        // Blanking the label first shows that the new Last updated text comes from this refresh.
        last.setText("");
        click(R.id.btnHeaderLeft);
        // The downloading text shows at once after the tap, before the looper has run.
        assertEquals("Downloading…", status());
        assertTrue(until(m -> status().isEmpty() && last.getText().toString().startsWith("Last updated: ")));
    }

    @Test
    public void offline() throws Exception {
        start();
        // With the server stopped, the restart must show what the first run stored.
        stubs.server.StandInServer.stop();
        restart();
        assertEquals("Central bank holds rates and signals patience", box(main, 1).hdl_1.txt.getText().toString());
        openStory();
        assertTrue(story().contains("The shares rose in New York trading."));
    }

    @Test
    public void preloadSetting() {
        preload(false);
        start();
        assertEquals(null, DatabaseManager.getInstance().getNews("S1014", true));
        AppTestSupport.selectMenu(main, 4);
        main.findViewById(R.id.newsCheckbox).performClick(); // About: preload on
        AppTestSupport.selectMenu(main, 0);
        click(R.id.btnHeaderLeft);
        // Once preload is on and news is refreshed, story S1014 is stored.
        assertTrue(until(m -> DatabaseManager.getInstance().getNews("S1014", true) != null));
    }

    @Test
    public void storyDownloadFails() throws Exception {
        preload(false);
        start();
        openStory();
        stubs.server.StandInServer.stop();
        // With preload off the second story must be downloaded, which fails with the server
        // stopped.
        click(R.id.btnHeaderNewsDetailsViewPageDown);
        assertTrue(until(m -> status().equals("Connection error")));
        // The title still moves to the second story although its download failed.
        assertEquals("2 of 6", title());
    }
}
