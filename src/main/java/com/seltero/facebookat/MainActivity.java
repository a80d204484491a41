/*
 * Shows a paged, filterable grid of images fetched as JSON from a web API, one kind at a time,
 * picked in a navigation drawer, with a category filter in a popup menu. Each fetch runs through
 * HTTPAsyncTask, whose result is routed by MyTaskParams.type to a parser. The parser either
 * appends URLs to the parallel images and imageThumbs lists or replaces categories, then refreshes
 * the adapter on the main thread. The loading flag, page, selectedCategory and typeTotalCount
 * together decide when the scroll listener asks for another page. showFullImage, shareImage and
 * downloadImage take an index into images and either open ImageActivity or load the bitmap with
 * Picasso and write it to external storage or the cache, with a write-storage permission flow in
 * front of downloads.
 */
package com.seltero.facebookat;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the drawer's item listener; onNavigationItemSelected switches the kind shown, and the
 * language toggle rebuilds the whole layout in place.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private MainRecyclerViewAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Title string ids indexed by ContentType.ordinal(), so their order must follow the enum: slot
     * 0 stands for none and postText sits at 5, one entry per constant up to postText.
     */
    int[] titles = { 0,R.string.coverPicString,
                     R.string.profilePicString,
                     R.string.postPicString,
                     R.string.commentsPicString,
                     R.string.postsTextString
                    };

    ProgressBar progressBar;
    /**
     * Ordinals are sent to the server as the type parameter and saved in the Bundle, so reordering
     * constants changes both requests and restored state; category tags category-list requests
     * rather than a kind shown in the grid.
     */
    enum ContentType {
        none,
        coverPic,
        profilePic,
        postPic,
        commentPic,
        postText,
        category
    }
    ContentType contentType = ContentType.profilePic;  // default is 2
    /**
     * images holds full-size URLs and imageThumbs the matching thumbnails at the same index;
     * parseImagesJson appends to both together and every clear empties both, so one adapter
     * position indexes either list.
     */
    ArrayList<String> images = new ArrayList<>();
    ArrayList<String> imageThumbs = new ArrayList<>();
    ArrayList<String> postList = new ArrayList<>();
    /**
     * Replaced by parseCategoryJson; filter popup item ids are indices into this list, so it must
     * stay the same between showing the popup and handling its click.
     */
    ArrayList<Category> categories = new ArrayList<>();
    /**
     * Kept across changeLanguage, which detaches it from the old RecyclerView before the rebuilt
     * one takes it; its span count comes from spanCountMultiplier.
     */
    final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
    /**
     * 1.0, 1.5 or 2.0 by screen width in dp; it multiplies the base column count of 2, or 1 for
     * cover pictures.
     */
    private double spanCountMultiplier = 1.0;
    boolean loading = false;  // used to avoid more than one loading event
    /**
     * Last page requested; the first request sends no page parameter and counts as 1, and the
     * scroll listener sends page 2 onwards.
     */
    private int page = 1;
    /**
     * null means all categories; otherwise its id is sent as cat and its count caps paging.
     */
    private Category selectedCategory = null;
    /**
     * Total images of the current kind, read from the categories reply; it stays 0 until that
     * reply arrives, which keeps unfiltered paging off until then.
     */
    private int typeTotalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The adapter starts on the imageThumbs list created with the field; restoreSavedState
        // later passes it the restored list, because restoring replaces the list object.
        adapter = new MainRecyclerViewAdapter(this,imageThumbs,MainRecyclerViewAdapter.IMAGE_VIEW_HOLDER);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);  // firebase event tracking

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width in dp, e.g. 1080 px at density 2.625 gives about 411 dp, which leaves the
        // multiplier at 1.0.
        float w = dm.widthPixels / dm.density;
        float h = dm.heightPixels / dm.density;
        Log.d(MyApp.TAG,"Width = " + w + " , height = " + h);

        // Exactly 500 or 700 dp match neither test and keep 1.0; 600 dp gives 1.5 and 800 dp gives
        // 2.0.
        if (w> 500 && w < 700)
            spanCountMultiplier = 1.5;
        if (w> 700)
            spanCountMultiplier = 2.0;

        // Math.round yields 2, 3 or 4 columns here, e.g. a multiplier of 1.5 gives round(3.0) = 3.
        layoutManager.setSpanCount((int)Math.round(2*spanCountMultiplier));
        if (null != savedInstanceState) {  // the restored kind: its columns, and initActivity asks for its categories
            contentType = ContentType.values()[savedInstanceState.getInt("contentType")];
            // Cover pictures use half the columns: round(1.5) is 2 and round(1.0) is 1.
            if (contentType == ContentType.coverPic)
                layoutManager.setSpanCount((int)Math.round(1*spanCountMultiplier));
        }

        // Must run before getImages and restoreSavedState, because it assigns progressBar and
        // recyclerView, which both of them use.
        initActivity();

        // A fresh start fetches the first page; a recreation reuses the saved URLs instead of
        // fetching again.
        if (null == savedInstanceState) {
            getImages(selectedCategory);
        } else {
            restoreSavedState(savedInstanceState);
        }
        setTitle(titles[contentType.ordinal()]);
    }

    /**
     * Finds views, wires the adapter, layout manager and scroll paging, the drawer and navigation,
     * and starts the categories request for the current kind; changeLanguage runs it again after
     * setContentView, so each call binds to the freshly inflated views.
     */
    void initActivity() {
        initAdMob();
        setTitle(titles[contentType.ordinal()]);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before progressBar is assigned, which is fine because getCategories never touches
        // it.
        getCategories();    // show filter options
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Asks for the next page once the end is visible: with 20 items, first visible position 14
        // and 6 children on screen, 14 + 6 ≥ 20 fires a request.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int[] firstVisibleItems = null;
                int pastVisibleItems = 0;
                // Passing null lets the layout manager allocate one slot per span; only the first
                // span's position is used.
                firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                    pastVisibleItems = firstVisibleItems[0];
                }
                // loading blocks a second request while one is pending; it is set below before the
                // task starts and cleared by the parsers.
                if (loading == false) {
                    if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
                        // read more messages
                        boolean getMoreImages = false;
                        // Stops paging once every known item is loaded, e.g. 40 images against a
                        // total of 40; with no category the total is typeTotalCount, otherwise the
                        // category's count.
                        if (selectedCategory == null) {
                            if (images.size() < typeTotalCount)
                                getMoreImages = true;
                        } else {
                            if (images.size() < selectedCategory.count)
                                getMoreImages = true;
                        }
                        if (getMoreImages) {
                            // start a task to get more data
                            Log.d(MyApp.TAG, "get more messages");
                            // The interstitial appears only if one has finished loading; otherwise
                            // paging goes on without it.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            }
                            // page is raised before the request is sent; parseImagesJson steps it
                            // back if the server reports an error.
                            page++;
                            loading = true;
                            progressBar.setVisibility(View.VISIBLE);
                            String url = "";
                            String catString = "";
                            if (selectedCategory != null) {
                                catString = "&cat=" + selectedCategory.id;
                            }

                            // The posts URL carries no page or category; the image URL sends the
                            // type ordinal, an optional cat and the page, e.g.
                            // type=2&cat=7&page=3.
                            if (contentType == ContentType.postText)
                                url = "http://api.wallpapers.example/sql/get_posts.php";
                            else
                                url = "http://api.wallpapers.example/sql/get_images.php?type=" + contentType.ordinal() + catString + "&page=" + page;
                            MyTaskParams param = new MyTaskParams(contentType, url);
                            new HTTPAsyncTask().execute(param);
                        }
                    }
                }
            }
        });

        // Hidden at start; each request shows it, and the parsers or the failure path hide it
        // again.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer; syncState draws the indicator
        // for the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("images",images);
        outState.putStringArrayList("imageThumbs",imageThumbs);
        // Stored as an ordinal, so the enum order must be the same at save and restore time.
        outState.putInt("contentType",contentType.ordinal());
        outState.putInt("page",page);
        outState.putParcelable("selectedCategory",selectedCategory);
        // The layout manager's own state holds the scroll position, restored only after the data
        // so that the positions exist.
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("recycler_state", listState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces both lists and the filter state with the saved ones and hands the new imageThumbs
     * to the adapter, since the adapter still holds the empty list the field was created with.
     */
    public void restoreSavedState(Bundle savedInstanceState){
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        images = savedInstanceState.getStringArrayList("images");
        imageThumbs = savedInstanceState.getStringArrayList("imageThumbs");
        contentType = ContentType.values()[savedInstanceState.getInt("contentType")];
        page = savedInstanceState.getInt("page");
        selectedCategory = savedInstanceState.getParcelable("selectedCategory");
        adapter.updateAdapterListAndType(imageThumbs,MainRecyclerViewAdapter.IMAGE_VIEW_HOLDER);
        adapter.notifyDataSetChanged();
        Parcelable listState = savedInstanceState.getParcelable("recycler_state");
        // Applied after notifyDataSetChanged so the restored position refers to the restored
        // items.
        recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        progressBar.setVisibility(View.GONE);
        loading = false;
    }

    /**
     * Toggles between Arabic and English: a current locale starting with "ar" switches to en with
     * left-to-right layout, anything else switches to ar with right-to-left.
     */
    public void changeLanguage(){
        Locale localeAR = new Locale("ar");
        Locale localeEN = new Locale("en");
        Locale locale;
        // API 24 and up report a list of locales, and the first one is used; older versions have
        // the single locale field.
        if (Build.VERSION.SDK_INT>= 24 ) {
            locale = getResources().getConfiguration().getLocales().get(0);    // current select language
        } else
            locale = getResources().getConfiguration().locale;
        Log.d(MyApp.TAG, "locales: " + localeAR.toString() + " , " + localeEN.toString() + ", " + locale.toString());
        if (locale.toString().startsWith("ar")) {  // set en
            locale = localeEN;
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else { // set arabic
            locale = localeAR;
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // Both the JVM default and the resources configuration change, so later getString calls
        // and the reinflated layout use the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config,getResources().getDisplayMetrics());

        // Detaches the shared layoutManager, because RecyclerView refuses a layout manager still
        // attached to another view, and setContentView below creates a new RecyclerView.
        recyclerView.setLayoutManager(null);
        setContentView(R.layout.activity_main);
        initAdMob();
        initActivity();
        // The adapter keeps its lists, so the rebuilt grid shows the same items without fetching
        // again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests the first page of the current kind, optionally for one category; callers empty the
     * lists and reset page to 1 beforehand, because the parser appends.
     */
    public void getImages(Category category){
        // show loader
        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        String catString = "";
        if (category != null) {
            catString = "&cat="+category.id;
        }

        // No page parameter is sent for the first page; e.g. profilePic with category 7 gives
        // type=2&cat=7.
        String url = "http://api.wallpapers.example/sql/get_images.php?type="+contentType.ordinal()+ catString;

        MyTaskParams param = new MyTaskParams(contentType,url);
        new HTTPAsyncTask().execute(param);
    }

    /**
     * Fetches the posts list; the reply is tagged with contentType, so it reaches parsePostsJson
     * only when the current kind is postText.
     */
    public void getPosts(){
        progressBar.setVisibility(View.VISIBLE);
        loading = true;
        String url = "http://api.wallpapers.example/sql/get_posts.php";
        MyTaskParams param = new MyTaskParams(contentType,url);
        new HTTPAsyncTask().execute(param);
    }

    /**
     * Builds a query from the current kind: each of the four image kinds sends for=images with its
     * ordinal, postText sends for=posts, and any other kind sends nothing. The request is tagged
     * category, so the reply always goes to parseCategoryJson.
     */
    public void getCategories(){
        String filter = "";
        if (contentType == ContentType.profilePic
                || contentType == ContentType.coverPic
                || contentType == ContentType.commentPic
                ||contentType == ContentType.postPic
                )
            filter = "?for=images&type=" + contentType.ordinal();
        else if (contentType == ContentType.postText)
            filter = "?for=posts";
        String url = "http://api.wallpapers.example/sql/get_categories.php" + filter;
        MyTaskParams param = new MyTaskParams(ContentType.category,url);
        new HTTPAsyncTask().execute(param);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case R.id.action_language:
                changeLanguage();
                break;
            case R.id.action_about:
                Bundle params = new Bundle();
                params.putString("Action", "Abount_Screen");
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
            // The popup is rebuilt every time it opens, so its counts and check marks follow the
            // latest categories reply and selection.
            case R.id.action_filter:
                Locale locale;
                if (Build.VERSION.SDK_INT>= 24 ) {
                    locale = getResources().getConfiguration().getLocales().get(0);    // current select language
                } else
                    locale = getResources().getConfiguration().locale;

                // The action bar renders the menu item as a view carrying the item's id, and the
                // popup is anchored to that view.
                View menuItemView = findViewById(item.getItemId()); // SAME ID AS MENU ID
                PopupMenu menu = new PopupMenu(this, menuItemView);
                boolean allSelected = false;
                if (selectedCategory == null) // All items are selected
                    allSelected = true;
                // Item -1 in group 0 is the all option, checked while selectedCategory is null;
                // the Arabic label is used when the locale starts with "ar".
                if (locale.toString().startsWith("ar"))
                    menu.getMenu().add(0, -1, 0, "كل التصنيفات").setCheckable(true).setChecked(allSelected);
                else
                    menu.getMenu().add(0, -1, 0, "All").setCheckable(true).setChecked(allSelected);

                // add filters
                for (int index = 0 ; index < categories.size() ; index ++){
                    // Each category's item id is its index in categories, not its server id, so
                    // the click handler can look it up with categories.get; categories with a
                    // count of 0 are left out but keep their indices.
                    Category category = categories.get(index);
                    if (category.count > 0) {
                        String itemText;
                        if (locale.toString().startsWith("ar"))
                            itemText = category.arabicName + " (" + category.count + ")";
                        else
                            itemText = category.englishName + " (" + category.count + ")";
                        boolean checkedStatus = false;

                        // The entry whose id matches selectedCategory is checked; because &
                        // evaluates both sides, the ternary supplies 0 instead of reading the id
                        // of a null selectedCategory.
                        if ((selectedCategory != null) & (selectedCategory != null?selectedCategory.id:0)== category.id) {
                            checkedStatus = true;
                            Log.d(MyApp.TAG, "checked =" + category.id);
                        }
                        menu.getMenu().add(1, index, 0, itemText).setChecked(checkedStatus).setCheckable(true);
                    }
                }
                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Any choice, including the one already selected, empties both lists and
                        // starts again at page 1 with the chosen filter.
                        images.clear();
                        imageThumbs.clear();
                        adapter.notifyDataSetChanged();
                        if (id == -1) {  // show all
                            selectedCategory = null;
                        } else {
                            selectedCategory = categories.get(id);
                        }
                        Bundle bundle = new Bundle();
                        // The analytics event names the category by its Arabic name, or by All.
                        bundle.putString("category",selectedCategory==null?"All":selectedCategory.arabicName);
                        mFirebaseAnalytics.logEvent("Category_Selected", bundle); // send event to firebase
                        page = 1;
                        getImages(selectedCategory);
                        return false;
                    }
                });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the four image kinds set changedImageType; the language and about items just act and
     * then close the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        boolean changedImageType = false;
        int id = item.getItemId();
        // Default column count for every kind but cover pictures, which take round(1 × multiplier)
        // instead, e.g. 2 against 1 on a phone.
        int spanCount =(int)Math.round(2*spanCountMultiplier);

        switch (id){
            case R.id.nav_profilePics:
                contentType = ContentType.profilePic;
                changedImageType = true;
                break;
            case R.id.nav_coverPic:
                contentType = ContentType.coverPic;
                changedImageType = true;
                spanCount = (int)Math.round(1*spanCountMultiplier);
                break;
            case R.id.nav_postPic:
                contentType = ContentType.postPic;
                changedImageType = true;
                break;
            case R.id.nav_commentsPic:
                contentType = ContentType.commentPic;
                changedImageType = true;
                break;
            case R.id.nav_language:
                changeLanguage();
                break;
            case R.id.nav_about:
                Bundle params = new Bundle();
                params.putString("Action", "Abount_Screen");
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                break;
        }

        // Resets paging, lists and filter for the new kind, then requests its first page and its
        // categories; typeTotalCount keeps its old value until the categories reply replaces it.
        if (changedImageType) {
            setTitle(titles[contentType.ordinal()]);
            layoutManager.setSpanCount(spanCount);
            page = 1;
            images.clear();
            imageThumbs.clear();
            adapter.notifyDataSetChanged();
            selectedCategory = null;
            Bundle bundle = new Bundle();
            bundle.putString("type",contentType.toString());
            mFirebaseAnalytics.logEvent("Type_Selected", bundle); // send event to firebase

            getImages(selectedCategory);
            getCategories();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the full-size URL list and the tapped index; the index is a position in imageThumbs,
     * and it is valid for images because the two lists stay parallel.
     */
    void showFullImage(int position){
        Intent intent = new Intent(this, ImageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // reuse the activity if it is already on top
        Bundle b = new Bundle();
        b.putInt("idx", position);
        b.putStringArrayList("images",images);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Use picasso to load the bitmap, save it in the cache and share it
     * @param imageIndex index of the image in the images list
     */
    void shareImage(int imageIndex){
        // Logs the share, takes the file name from the URL path, e.g. .../cover/a.jpg gives a.jpg,
        // and leaves saving and sharing to picassoShareTarget once Picasso has the bitmap.
        Bundle bundle = new Bundle();
        bundle.putString("image_type",contentType.toString());
        bundle.putString("image_name",images.get(imageIndex));
        mFirebaseAnalytics.logEvent("Image_Sharead", bundle); // send event to firebase

        String imageURL = images.get(imageIndex);
        URI uri;
        URL imageUrl ;
        try {
            uri = new URI(imageURL);
            imageUrl = uri.toURL();
            File tempFile = new File(imageUrl.getFile());
            // Kept in a field because the target's callback has no other way to learn the name; a
            // later share or download overwrites it.
            glideTargetFileName = tempFile.getName();
            Toast.makeText(this, R.string.imageDownloadStarted, Toast.LENGTH_SHORT).show();
            Picasso.with(this).load(imageURL).into(picassoShareTarget);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Share a file which is stored in cache
     * @param file the image file to share
     */
    void showShareIntent(File file){
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under a path that provider exposes; the content URI lets the receiving app read a file
        // in private cache.
        Uri imageUri = FileProvider.getUriForFile(MainActivity.this, "com.seltero.facebookat", file);
        Log.d(MyApp.TAG, imageUri.toString());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets any app that accepts sends appear in the chooser, with both the
        // text and the image stream attached.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareByFacebookat));
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.shareImage)));
    }

    /**
     * The event is logged before the permission check, so a download retried from
     * onRequestPermissionsResult logs it a second time.
     */
    void downloadImage(int imageIndex){
        String imageURL = images.get(imageIndex);
        Bundle bundle = new Bundle();
        bundle.putString("image_type",contentType.toString());
        bundle.putString("image_name",images.get(imageIndex));
        mFirebaseAnalytics.logEvent("Image_Download", bundle); // send event to firebase

        // When permission is missing, isWriteStorageAllowed stores imageIndex and starts the
        // request, and this call ends; the grant callback then calls downloadImage again.
        if (isWriteStorageAllowed(imageIndex)) {  // check if permission is granted
            try {
                // save the file name from url for later use
                URI uri = new URI(imageURL);
                URL imageUrl = uri.toURL();
                File tempFile = new File(imageUrl.getFile());
                // Same name field as shareImage; picassoDownloadTarget writes the file under this
                // name, replacing any existing file with that name.
                glideTargetFileName = tempFile.getName();
                Toast.makeText(this, R.string.imageDownloadStarted, Toast.LENGTH_SHORT).show();
                Picasso.with(this).load(imageURL).into(picassoDownloadTarget);
            } catch (Exception e) {
                Log.d(MyApp.TAG, "error download");
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the media scanner to index the new file so gallery apps list it, then offers an Open
     * action that shows an interstitial if one is ready and opens the file with a view intent.
     */
    void showDownloadedSnack(final File image){
        ArrayList<String> toBeScanned = new ArrayList<String>();
        toBeScanned.add(image.getPath());
        // The single path becomes the String[] that scanFile expects; passing null for MIME types
        // lets the scanner infer the type from the extension.
        String[] toBeScannedStr = new String[toBeScanned.size()];
        toBeScannedStr = toBeScanned.toArray(toBeScannedStr);
        MediaScannerConnection.scanFile(this,
                toBeScannedStr, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        System.out.println("SCAN COMPLETED: " + path);
                    }
                });
        Snackbar bar = Snackbar.make(recyclerView, R.string.imageSaved, Snackbar.LENGTH_LONG)
                .setAction(R.string.open, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + image.getPath()), "image/*");
                        startActivity(intent);
                    }
                })
                .setActionTextColor(Color.YELLOW);

        bar.show();

    }
    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted; otherwise it remembers the
     * index, shows an explanation dialog whose OK starts the request, and returns false.
     */
    private boolean isWriteStorageAllowed(int imageIndex) {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            tempImagePosition = imageIndex;

        String alertTitle = getResources().getString(R.string.alertGetPermissionTitle);  // alert title for permission granting
        String alertMsg = getResources().getString(R.string.alertGetPermissionMsg);  // alert details for permission granting
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(alertTitle)
                .setMessage(alertMsg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestStoragePermission();
                    }
                } )
                .show();
        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    private void requestStoragePermission(){

        // This is true after an earlier denial; the extra dialog's OK does nothing, and the
        // request below runs whether or not the dialog is shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String alertTitle = getResources().getString(R.string.alertGetPermissionTitle);  // alert title for permission granting
            String alertMsg = getResources().getString(R.string.alertGetPermissionMsgRationale);  // alert details for permission granting
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(alertTitle)
                    .setMessage(alertMsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    } )
                    .show();
        }
        //And finally ask for the permission
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //Checking the request code of our request
        if (requestCode == STORAGE_PERMISSION_CODE) {
            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the remembered index; an empty grantResults, as when the request is
                // cancelled, falls to the denied snackbar instead.
                downloadImage (tempImagePosition);  // after get permission, download the image
            } else {
                //Displaying a snackbar if permission is not granted
                Snackbar bar = Snackbar.make(recyclerView, R.string.permissionDenied, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dismiss, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                // Indefinite, so it stays until the user taps Dismiss, which closes it even though
                // the listener body is empty.
                bar.show();
            }
        }
    }

    /**
     * Loads the banner, made visible once an ad arrives, and creates an interstitial whose close
     * handler loads the next one, so scroll paging and the Open action find one ready through
     * isLoaded.
     */
    void initAdMob(){
        // AdMob
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }
    /**
     * An interstitial can be shown only once, so a new request follows every close.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
    /**
     * Raw body of the last successful response, kept after parsing.
     */
    String out;
    /**
     * Fetches one URL with OkHttp off the main thread and hands the body to a parser chosen by the
     * request's type; instances started with execute share AsyncTask's default serial executor, so
     * requests queued together run one after another.
     */
    private class HTTPAsyncTask extends AsyncTask<MyTaskParams,Integer, MyTaskParams> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MyTaskParams doInBackground(MyTaskParams... params) {
            // Only the first parameter is used; the same MyTaskParams object is returned with
            // output filled in.
            MyTaskParams param = params[0];
            String url = param.url;
            MainActivity.ContentType type = param.type;
            Log.d(MyApp.TAG, "url = " + url +"\n type=" + type.name());
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try {
                // execute returns a response for any HTTP status, so an error page's body also
                // reaches the JSON parsers; only transport failures raise IOException and give a
                // null result.
                param.output = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
                param = null;
            }
            return param;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(MyTaskParams result) {
            super.onPostExecute(result);

            // check if there is no reply from the server or not connected
            if (result == null) {
                // Covers image, post and category requests alike; the refresh button empties the
                // lists and fetches page 1 and the categories again.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, R.string.noAccess, Toast.LENGTH_LONG).show();
                FloatingActionButton fabRefresh = (FloatingActionButton) findViewById(R.id.fabRefresh);
                fabRefresh.setVisibility(View.VISIBLE);
                fabRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        page = 1;
                        images.clear();
                        imageThumbs.clear();
                        adapter.notifyDataSetChanged();
                        getImages(selectedCategory);
                        getCategories();
                    }
                });
            } else {
                // Routing uses the type the request was tagged with, not the current contentType.
                out = result.output;
                // reply comes here
                if (result.type == ContentType.postText)
                    parsePostsJson(out);
                else if (result.type == ContentType.category)
                    parseCategoryJson(out);
                else
                    parseImagesJson(out);
            }
        }

        /**
         * Appends one page of entries to images and imageThumbs, then points the adapter at
         * imageThumbs in image mode and clears loading.
         */
        private void parseImagesJson(String json){
            try {
                JSONObject jObject = new JSONObject(json);   // json input
                boolean error = jObject.getBoolean("error");
                if (error){   // error in data return from server
                    Log.d(MyApp.TAG, "Error in retrieving data");
                    page--;  // the next scroll asks for this page again
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                String urlPath = jObject.getString("path");
                JSONArray imagesJSONArray = jObject.getJSONArray("imageList");  // get imageList
                for (int i = 0 ; i < imagesJSONArray.length() ; i++) {
                    JSONObject imageObject = imagesJSONArray.getJSONObject(i);
                    String imageName = imageObject.getString("fileName");
                    String folder = imageObject.getString("folder");

                    // E.g. path "p/", folder "cover" and fileName "a.jpg" give p/cover/a.jpg and
                    // the thumbnail p/cover_thumb/a.jpg; path must end with its own separator,
                    // since none is added before folder.
                    String imageURL = urlPath + folder + "/" + imageName;
                    String imageThumbURL = urlPath + folder + "_thumb" + "/" + imageName;

                    images.add(imageURL);
                    imageThumbs.add(imageThumbURL);

                }
            } catch (JSONException e) {
                // A malformed entry ends the loop; entries added before it stay, and the adapter
                // is still updated below.
                e.printStackTrace();
            }

            // update adapter
            adapter.updateAdapterListAndType(imageThumbs,MainRecyclerViewAdapter.IMAGE_VIEW_HOLDER);
            adapter.notifyDataSetChanged();
            loading = false;
            progressBar.setVisibility(View.GONE);
            FloatingActionButton fabRefresh = (FloatingActionButton) findViewById(R.id.fabRefresh);
            fabRefresh.setVisibility(View.GONE);
        }

        /**
         * Appends PostContent strings to postList and switches the adapter to text holders on
         * postList; its error branch clears loading but leaves page unchanged.
         */
        private void parsePostsJson(String json){
            try {
                JSONObject jObject = new JSONObject(json);   // json input
                boolean error = jObject.getBoolean("error");
                if (error){   // error in data return from server
                    Log.d(MyApp.TAG, "Error in retrieving data");
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                JSONArray postsJSONArray = jObject.getJSONArray("postList");  // get postList
                for (int i = 0 ; i < postsJSONArray.length() ; i++) {
                    JSONObject imageObject = postsJSONArray.getJSONObject(i);
                    String postContent = imageObject.getString("PostContent");
                    postList.add(postContent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // update adapter
            adapter.updateAdapterListAndType(postList, MainRecyclerViewAdapter.TEXT_VIEW_HOLDER);
            adapter.notifyDataSetChanged();
            loading = false;
            progressBar.setVisibility(View.GONE);
            FloatingActionButton fabRefresh = (FloatingActionButton) findViewById(R.id.fabRefresh);
            fabRefresh.setVisibility(View.VISIBLE);
        }


        // get image categories with count and update filter for search
        private void parseCategoryJson(String json){
            try {
                JSONObject jObject = new JSONObject(json);   // json input
                boolean error = jObject.getBoolean("error");
                // Read before the error check, so the total updates even in an error reply; a
                // missing key throws and leaves both the total and categories as they were.
                typeTotalCount = jObject.getInt("typeTotalCount");
                Log.d(MyApp.TAG,"total count " + typeTotalCount);
                if (error){   // error in data return from server
                    Log.d(MyApp.TAG, "Error in retrieving data");
                } else {

                    JSONArray catsJSONArray = jObject.getJSONArray("catList");  // get catList
                    // Cleared only after catList has been read, so an error reply keeps the
                    // previous categories; a failure partway through the loop leaves a partial
                    // list.
                    categories.clear();
                    for (int i = 0 ; i < catsJSONArray.length() ; i++) {
                        JSONObject catObject = catsJSONArray.getJSONObject(i);
                        int id = catObject.getInt("categoryID");
                        String arabicName = catObject.getString("categoryName");
                        String englishName = catObject.getString("categoryNameEN");
                        int count = catObject.getInt("count");
                        // count is compared with images.size() to stop paging for this category,
                        // and it is shown in the filter labels.
                        Category category = new Category(id, arabicName, englishName, count);
                        categories.add(category);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Carries a request's type and URL into the task and the response body back out in output;
     * type decides which parser onPostExecute calls.
     */
    private static class MyTaskParams{
        MainActivity.ContentType type;
        String url;
        String output;

        MyTaskParams(ContentType type, String url){
            this.type = type;
            this.url = url;
        }
    }

    /**
     * File name for the next saved bitmap, set by shareImage and downloadImage before loading and
     * read on the writer thread.
     */
    String glideTargetFileName;
    private SimpleTarget downloadTarget = new SimpleTarget<Bitmap>(){
        @Override
        public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    File myDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Facebookat");
                    File myImageFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Facebookat" + File.separator, glideTargetFileName);
                    if (!(myDir.exists() && myDir.isDirectory())) {  // if not exist, create this folder
                        myDir.mkdir();
                    }

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(myImageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        showDownloadedSnack(myImageFile);
                        Log.i("image", "image saved to >>>" + myImageFile.getAbsolutePath());

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }).start();
        }
    };

    private SimpleTarget shareTarget = new SimpleTarget<Bitmap>(){
        @Override
        public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // save file in cache

                    File imagePath = new File(getCacheDir(), "share_images");

                    if (!(imagePath.exists() && imagePath.isDirectory())) {  // if not exist, create this folder
                        imagePath.mkdir();
                    }

                    File file = new File(imagePath, glideTargetFileName);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        showShareIntent(file);
                        Log.i("image", "image saved to >>>" + file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Held in a field because Picasso keeps only a weak reference to targets; the bitmap is
     * written on a new thread off the main thread.
     */
    private Target picassoDownloadTarget = new Target(){

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Saved in a fixed folder at the external storage root, created on first use;
                    // mkdir creates only the last level, which is enough because the root exists.
                    File myDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Facebookat");
                    File myImageFile = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Facebookat" + File.separator, glideTargetFileName);
                    if (!(myDir.exists() && myDir.isDirectory())) {  // if not exist, create this folder
                        myDir.mkdir();
                    }

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(myImageFile);
                        // Always JPEG at quality 100 whatever the source format, while the file
                        // name keeps the extension taken from the URL.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        showDownloadedSnack(myImageFile);
                        Log.i("image", "image saved to >>>" + myImageFile.getAbsolutePath());

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }).start();
        }

        // A failed load does nothing here, so the earlier toast is the only feedback.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Like picassoDownloadTarget, but writes to share_images in the app cache, which needs no
     * storage permission, and then opens the share chooser.
     */
    private Target picassoShareTarget = new Target(){
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // save file in cache

                    File imagePath = new File(getCacheDir(), "share_images");

                    if (!(imagePath.exists() && imagePath.isDirectory())) {  // if not exist, create this folder
                        imagePath.mkdir();
                    }

                    // An existing file with the same name is overwritten, so repeated shares of
                    // one image reuse a single cache file.
                    File file = new File(imagePath, glideTargetFileName);
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        showShareIntent(file);
                        Log.i("image", "image saved to >>>" + file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Index waiting for the permission result; only the latest request is remembered.
     */
    private int tempImagePosition;
    /**
     * Assigned in onCreate; every logEvent call in this class relies on that having run.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's storage
     * request.
     */
    private int STORAGE_PERMISSION_CODE = 23;
}
