/*
 * Drives MainActivity under Robolectric through each user job, with the app's HTTP traffic sent by
 * the http.proxyPort setting to an ApiServer that each test starts on a free port and stops
 * afterwards. Helpers tap the navigation drawer, toolbar, filter popup and cards, and waitFor
 * pumps the main looper while background downloads finish. Steps that start a network load are
 * followed by a wait on the activity's loading flag or on a visible result. Assertions read the
 * activity's fields (images, imageThumbs, categories, recyclerView, loading), the server's request
 * log and the intents Robolectric records.
 */
package com.seltero.facebookat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.ApiServer;

/** The app's jobs (../shared/JOBS.md), each as a user starts it, against the API stand-in in stubs/api. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new one for each test; its requests list holds every URI the app asked for, which tests
     * search to prove which type, page or category was fetched.
     */
    private ApiServer server;
    /**
     * Kept so the rotation test can recreate the activity, after which the activity field must be
     * replaced with the new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; pointing http.proxyPort at it routes the app's
        // HTTP requests to this server.
        server = new ApiServer(new File("stubs/api"), 0);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
        // Port 9 is the value tests use for a connection that fails, so requests still running
        // after the test get nothing rather than reaching a server.
        System.setProperty("http.proxyPort", "9");
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible; waiting on loading
        // lets the first page arrive before a test inspects it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !activity.loading);
    }

    static void waitFor(BooleanSupplier done) {
        // Polls for up to 10 seconds of real time, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // advancing the clock lets Picasso's delayed batches on its own looper run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // The short real sleep gives the background HTTP threads time to progress between
                // polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Predicate<View> match) {
        if (match.test(view))
            return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    private TextView text(View root, int resId) {
        // Matches the whole text exactly; a null result is how tests tell that the text is not on
        // screen.
        String text = root.getContext().getString(resId);
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private TextView text(int resId) {
        // Searches the activity's whole window from its decor view.
        return text(activity.getWindow().getDecorView(), resId);
    }

    private int count() {
        return activity.recyclerView.getAdapter().getItemCount();
    }

    private void drawer(int id) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Runs the menu item's action as a tap would, without the drawer having to be open, then
        // waits for any load it started.
        nav.getMenu().performIdentifierAction(id, 0);
        waitFor(() -> !activity.loading);
    }

    private void toolbar(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Only one idle of the main looper, no wait on loading; a test that needs network results
        // waits for them itself, as the language test does for categories.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the filter popup from the toolbar's filter icon and returns its list. */
    private ListView openFilter() {
        activity.findViewById(R.id.action_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup adds its own window, so the list is looked for in the newest view the window
        // manager holds, not in the activity's decor view.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        return find(windows.get(windows.size() - 1), v -> v instanceof ListView);
    }

    /** The popup's entries as "title" or "title [checked]". */
    private static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The cast holds because the popup's adapter lists the filter menu's MenuItems; the
            // checked one is the current category.
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            entries.add(item.getTitle() + (item.isChecked() ? " [checked]" : ""));
        }
        return entries;
    }

    private void pick(ListView list, int position) {
        // The clicked view is null, so the listener works from the position alone; the wait covers
        // the reload that follows.
        list.performItemClick(null, position, 0);
        waitFor(() -> !activity.loading);
    }

    private int firstVisible() {
        // The first span's first visible position; one value is enough since the tests only
        // compare it with 0 or with a saved position.
        return ((StaggeredGridLayoutManager) activity.recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
    }

    private View card(int position, int id) {
        // findViewHolderForAdapterPosition gives null for a card that is not laid out, so only
        // cards shown after start, such as 0 and 1, can be used.
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void browseShowsFirstPageOfProfilePictures() {
        start();
        assertEquals(activity.getString(R.string.profilePicString), activity.getTitle().toString());
        // Six drawer items; the three toolbar actions are filter, language and about, which later
        // tests use.
        assertEquals(6, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
        assertEquals(3, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        // Eight is the server's page size, so this is a full first page.
        assertEquals(8, count());
        // Thumbnail and full image share the file name; the thumbnail folder adds _thumb to the
        // full image's folder.
        assertEquals("http://api.wallpapers.example/images/profile_thumb/nature1.png", activity.imageThumbs.get(0));
        assertEquals("http://api.wallpapers.example/images/profile/nature1.png", activity.images.get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // The first page is asked for with type alone and no page parameter; type 2 is profile
        // pictures.
        assertTrue(server.requests.contains("http://api.wallpapers.example/sql/get_images.php?type=2"));
    }

    @Test
    public void scrollingToTheEndAppendsNextPageUntilTotalCount() throws Exception {
        start();
        assertEquals(8, count());
        AtomicInteger errors = new AtomicInteger();
        // A second server answering every request with the API's error body, counting requests so
        // the test knows when the app's page-2 attempt was answered.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {  // the API's error reply to every request
            errors.incrementAndGet();
            byte[] body = "{\"error\":true}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        // Showing the last of the eight cards starts loading the next page.
        activity.recyclerView.scrollToPosition(7);
        waitFor(() -> errors.get() == 1 && !activity.loading);
        // An error reply must still end loading and hide the progress bar.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        failing.stop(0);

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Scrolling back to the top and down again gives a fresh scroll to the end, which starts
        // the retry of page 2.
        activity.recyclerView.scrollToPosition(0);
        waitFor(() -> firstVisible() == 0);
        activity.recyclerView.scrollToPosition(7);
        // Page 2 holds the remaining 2 profile pictures: 8 + 2 = 10, the 6 Nature and 4 Cars the
        // filter test counts.
        waitFor(() -> !activity.loading && count() == 10);
        assertTrue(server.requests.contains("http://api.wallpapers.example/sql/get_images.php?type=2&page=2"));
        assertEquals("http://api.wallpapers.example/images/profile_thumb/car4.png", activity.imageThumbs.get(8));

        // With all 10 loaded, reaching the end must not ask for page 3.
        activity.recyclerView.scrollToPosition(9);
        waitFor(() -> !activity.loading);
        for (String request : server.requests)
            assertFalse(request, request.contains("page=3"));
    }

    @Test
    public void drawerSwitchesToCoverPictures() {
        start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // false opens it without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        drawer(R.id.nav_coverPic);
        assertEquals(activity.getString(R.string.coverPicString), activity.getTitle().toString());
        // Cover pictures use a single column.
        assertEquals(1, ((StaggeredGridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(5, count());
        assertEquals("http://api.wallpapers.example/images/cover_thumb/quote1.png", activity.imageThumbs.get(0));
        // Switching type also fetches that type's categories (type 1) in the background, so the
        // test waits for the request.
        waitFor(() -> server.requests.contains("http://api.wallpapers.example/sql/get_categories.php?for=images&type=1"));
        for (int frame = 0; frame < 60; frame++) {  // Robolectric draws no frames: run the closing slide's steps
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // About 960 ms of frames (60 × 16 ms) let the slide finish, showing that picking an item
        // closes the drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void filterShowsCategoriesWithImagesAndReloadsByCategory() {
        start();
        ListView filter = openFilter();
        // All is checked at first; each category shows its image count for the current type, and 6
        // + 4 = 10 matches the profile total.
        assertEquals(List.of("All [checked]", "Nature (6)", "Cars (4)"), entries(filter));
        // Position 2 is Cars, since the popup lists All first and then the categories.
        pick(filter, 2);
        assertEquals(4, count());
        // The category goes out as cat=2 with no page parameter.
        assertTrue(server.requests.contains("http://api.wallpapers.example/sql/get_images.php?type=2&cat=2"));

        filter = openFilter();
        assertEquals(List.of("All", "Nature (6)", "Cars (4) [checked]"), entries(filter));
        pick(filter, 0);
        // All reloads without a category, back to a first page of 8.
        assertEquals(8, count());
    }

    @Test
    public void languageTogglesArabicAndEnglish() {
        start();
        // The language action switches the title to Arabic and lays the window out right to left.
        toolbar(R.id.action_language);
        assertEquals("صور الملف الشخصي", activity.getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        // Waits for categories before opening the filter so the popup has entries to list in
        // Arabic.
        waitFor(() -> !activity.categories.isEmpty());
        assertEquals(List.of("كل التصنيفات [checked]", "طبيعة (6)", "سيارات (4)"), entries(openFilter()));

        // The drawer's language item switches back to English, left to right.
        drawer(R.id.nav_language);
        assertEquals("Profile pictures", activity.getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void aboutOpensAboutScreen() {
        start();
        toolbar(R.id.action_about);
        // Robolectric records the intent given to startActivity instead of starting it;
        // getNextStartedActivity hands it back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Starts the About screen from that intent and looks for its name and description text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertNotNull(text(about.getWindow().getDecorView(), R.string.app_name));
        assertNotNull(text(about.getWindow().getDecorView(), R.string.aboutText));
    }

    @Test
    public void tappingCardOpensFullImage() {
        start();
        card(1, R.id.cv).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped position goes out as idx, along with the full-size list.
        assertEquals(1, intent.getIntExtra("idx", -1));
        assertEquals(activity.images, intent.getStringArrayListExtra("images"));

        Robolectric.buildActivity(ImageActivity.class, intent).setup();
        // Building ImageActivity makes Picasso ask for images[1], the full-size car1.png; the
        // request log is the only sign of it here.
        waitFor(() -> server.requests.contains("http://api.wallpapers.example/images/profile/car1.png"));
    }

    @Test
    public void downloadAsksPermissionThenSavesFullImage() {
        start();
        // asked before and refused: the system says to explain, so the rationale comes before the request
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        card(0, R.id.btnDownload).performClick();
        Dialog explain = ShadowDialog.getLatestDialog();
        assertNotNull(text(explain.getWindow().getDecorView(), R.string.alertGetPermissionMsg));
        ((AlertDialog) explain).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.alertGetPermissionMsgRationale));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Robolectric shows no system prompt, so the result callback is called directly, with
        // request code 23 as the app handles it.
        activity.onRequestPermissionsResult(23, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the permissionDenied text somewhere in the window.
        waitFor(() -> text(R.string.permissionDenied) != null);

        // Grants the permission in the shadow application as well as reporting it, after which
        // card 0's full image is downloaded.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(23, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The full image lands in a Facebookat folder on external storage under its own file name,
        // nature1.png for card 0.
        File saved = new File(Environment.getExternalStorageDirectory(), "Facebookat/nature1.png");
        // The open action appears only once the file is saved.
        waitFor(() -> text(R.string.open) != null);
        assertTrue(saved.length() > 0);
        text(R.string.open).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open views the saved file by its file Uri.
        assertEquals(Uri.fromFile(saved), view.getData());
    }

    @Test
    public void shareSendsCachedFullImageThroughFileProvider() {
        start();
        card(0, R.id.btnShare).performClick();
        // Sharing first downloads the full image in the background, so the chooser starts only
        // after it arrives.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.shareByFacebookat), send.getStringExtra(Intent.EXTRA_TEXT));
        // The image is shared by a content Uri under the app's authority, naming the share_images
        // file in the cache directory checked below.
        assertEquals(Uri.parse("content://com.seltero.facebookat/share_images/nature1.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(activity.getCacheDir(), "share_images/nature1.png").length() > 0);
    }

    @Test
    public void noConnectionShowsRefreshThatReloads() {
        // Set before the first load, so the very first requests fail to connect.
        System.setProperty("http.proxyPort", "9");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        View refresh = activity.findViewById(R.id.fabRefresh);
        // A failed load shows the refresh button and the noAccess toast.
        waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.noAccess), ShadowToast.getTextOfLatestToast());

        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        refresh.performClick();
        // Refresh reloads images and categories; three categories are All plus the two of profile
        // pictures.
        waitFor(() -> !activity.loading && activity.categories.size() == 3);
        assertEquals(8, count());
        assertEquals(View.GONE, refresh.getVisibility());

        System.setProperty("http.proxyPort", "9");  // page 2 fails: refresh loads page one again, in place of the list
        activity.recyclerView.scrollToPosition(7);
        waitFor(() -> refresh.getVisibility() == View.VISIBLE);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        refresh.performClick();
        waitFor(() -> !activity.loading);
        // Equal sizes of list and set show no thumbnail appears twice, which would happen if page
        // one were appended to the eight already shown.
        assertEquals(activity.imageThumbs.size(), new HashSet<>(activity.imageThumbs).size());
    }

    @Test
    public void rotationRestoresImagesKindAndCategory() {
        start();
        drawer(R.id.nav_coverPic);
        // Quotes at index 2 with 4 images shows the cover categories have arrived, so the pick
        // below selects Quotes.
        waitFor(() -> activity.categories.get(2).count == 4);
        pick(openFilter(), 2);
        List<String> thumbs = new ArrayList<>(activity.imageThumbs);
        activity.recyclerView.scrollToPosition(3);
        waitFor(() -> firstVisible() > 0);
        int position = firstVisible();
        // Requests after this point are checked below for any image reload.
        int requests = server.requests.size();

        // recreate() destroys and recreates the activity as a rotation does and returns the new
        // one; the old reference would point at the destroyed activity.
        activity = controller.recreate().get();
        // The new activity must come back to the same scroll position.
        waitFor(() -> firstVisible() == position);
        assertEquals(activity.getString(R.string.coverPicString), activity.getTitle().toString());
        assertEquals(thumbs, activity.imageThumbs);
        assertEquals(thumbs.size(), count());
        waitFor(() -> activity.categories.size() == 3 && activity.categories.get(2).count == 4);
        // Counts stay per type after rotation: 1 Nature cover, 4 Quotes, with Quotes still
        // checked.
        assertEquals(List.of("All", "Nature (1)", "Quotes (4) [checked]"), entries(openFilter()));
        // Images come back from saved state, so no get_images request follows recreation.
        for (String request : server.requests.subList(requests, server.requests.size()))
            assertFalse(request, request.contains("get_images"));

        drawer(R.id.nav_postPic);  // 20 post pictures: after a rotation on page 2, scrolling asks for page 3
        activity.recyclerView.scrollToPosition(7);
        // Two pages of 8 give 16.
        waitFor(() -> !activity.loading && count() == 16);
        activity = controller.recreate().get();
        activity.recyclerView.scrollToPosition(15);
        // Reaching card 15, the last of 16, must ask for page 3, so the page count survives
        // recreation; 16 + 4 = 20 post pictures.
        waitFor(() -> !activity.loading && count() == 20);
        assertTrue(server.requests.contains("http://api.wallpapers.example/sql/get_images.php?type=3&page=3"));
    }
}
