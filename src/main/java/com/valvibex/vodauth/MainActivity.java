package com.valvibex.vodauth;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.LibLoader;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.widget.MyListView;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.dialogs.EpisodeDialog;
import app.dialogs.LinkTreeDialog;
import app.dialogs.MenuDialog;
import app.dialogs.MobileCodeDialog;
import app.dialogs.SeriesMoreDialog;
import app.media.CategoryAdapter;
import app.media.LinkTreeDbHelper;
import app.media.VodGenreAdapter;
import app.media.VodListAdapter;
import model.Category;
import model.ItemResult;
import model.VodItem;

/**
 * The VOD catalogue: the categories of the catalogue page, the posters of the chosen category in a
 * grid, the info panel of the selected title and the favourites. OK on a poster opens its
 * VodInfoDialog, whose buttons play (playMovie) or download (startDownload) one of its streams.
 */
public class MainActivity extends AppCompatActivity {
    public AuthManager authManager;
    public DbHandles dbHelper;
    public HttpClient httpClient = new HttpClient();
    public VodInfoDialog vodInfoDialog;
    /** The movie dialog of the home rows (VodAdapter): the same dialog. */
    public VodInfoDialog movieDialog;
    /**
     * Both grids take this column count when they are created in onCreate.
     */
    public int gridColumns = 5;
    /**
     * When this is true, closing the info or series dialog reloads the favourites. loadFavorites
     * clears it.
     */
    public boolean favoritesChanged;
    public MyListView vodCategoryList;
    public MyListView adultCategoryList;
    public MyListView sideList;
    public View infoKeyTarget;
    /** The favourites, listed beside the grid. */
    public ArrayList<VodItem> sideItems = new ArrayList<>();

    ArrayList<ItemResult> categories = new ArrayList<>();
    ArrayList<Category> adultCategories = new ArrayList<>();
    ArrayList<VodItem> vodItems = new ArrayList<>();
    ArrayList<VodItem> adultItems = new ArrayList<>();
    RecyclerView vodGrid;
    RecyclerView adultGrid;
    /** The title the info panel shows, so late details of another title are dropped. */
    String shownId = "";
    boolean menuOpen;
    long posterCacheKey = System.currentTimeMillis();
    /**
     * A single thread, so catalogue and page loads finish in the order they were requested.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();

    // The other VOD screens: a series, a category's grid, the menu, the link tree, the mobile code.
    public EpisodeDialog seriesDialog;
    public SeriesMoreDialog categoryBrowser;
    /** Where LEFT from the first tile of the category grid goes. */
    public View categorySpinner;
    public int categoryIndex;
    MenuDialog menuDialog;
    LinkTreeDialog linkTreeDialog;
    MobileCodeDialog mobileCodeDialog;

    /** The databases the dialogs use: favourites in the VOD database, the link tree in its own. */
    public static class DbHandles {
        public SQLiteDatabase readableDb;
        public SQLiteDatabase writableDb;
        public SQLiteDatabase db;
    }

    /** Plain GETs of the catalogue's pages, as text. */
    public static class HttpClient {
        /**
         * Uses 5 s connect and read timeouts. A status of 400 or above throws from getInputStream.
         * The body is always decoded as UTF-8.
         */
        public String get(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", AuthManager.getUserAgent());
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_activity_main);
        // The session's initialize() must already have run, because its databases are copied here.
        authManager = MyApplicationMain.getVodAuth();
        dbHelper = new DbHandles();
        dbHelper.readableDb = authManager.readDb;
        dbHelper.writableDb = authManager.writeDb;
        // The link tree database opens with the same LibLoader key as the VOD databases.
        dbHelper.db = new LinkTreeDbHelper(this).getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(this));

        vodInfoDialog = new VodInfoDialog(this);
        // This is the same object, so dismissing either of them runs onFavoritesClosed.
        movieDialog = vodInfoDialog;
        vodInfoDialog.setOnDismissListener(this::onFavoritesClosed);

        vodCategoryList = findViewById(R.id.vodCategoryList);
        vodCategoryList.setAdapter(new VodGenreAdapter(this, categories));
        vodCategoryList.setOnItemClickListener((parent, view, position, id) -> {
            // The list marks the row before a possible PIN prompt, and keeps the mark even if the
            // PIN fails.
            vodCategoryList.setSelectedPos(position);
            openCategory(categories.get(position));
        });
        adultCategoryList = findViewById(R.id.adultCategoryList);
        adultCategoryList.setAdapter(new CategoryAdapter(this, adultCategories));
        // Subcategories of the adult page load without another PIN, since the parent already asked
        // for it.
        adultCategoryList.setOnItemClickListener((parent, view, position, id) ->
                loadPage(adultCategories.get(position).getUrl(), adultCategories.get(position).getTitle(), adultItems, null, adultGrid));

        vodGrid = findViewById(R.id.vodGrid);
        vodGrid.setLayoutManager(new GridLayoutManager(this, gridColumns));
        vodGrid.setAdapter(new VodItemAdapter(this, vodItems));
        adultGrid = findViewById(R.id.adultGrid);
        adultGrid.setLayoutManager(new GridLayoutManager(this, gridColumns));
        adultGrid.setAdapter(new AdultVodItemAdapter(this, adultItems));

        sideList = findViewById(R.id.sideList);
        sideList.setAdapter(new VodListAdapter(this, sideItems));
        sideList.setOnItemClickListener((parent, view, position, id) -> {
            VodItem item = sideItems.get(position);
            // Rows with a non-zero type, which come from favlist, open the series dialog. Type 0
            // opens the movie's info dialog.
            if (item.getType() != 0) {
                seriesDialog.openSeries(item.getType(), item.getId(), item.getTitle(), item.getId(), "");
                seriesDialog.show();
                return;
            }
            // The first show fills the dialog, and the plain show() then displays it.
            vodInfoDialog.show(item.getId(), item.getTitle(), item.getUrl(), item.getUrl2(), item.getSubtitle(), item.isLocked(), item.getGenre(), "", "", item.getUrlMap());
            vodInfoDialog.show();
        });
        infoKeyTarget = findViewById(R.id.panelStory);
        // Must run before loadCatalogue, whose results use categoryBrowser through loadPage.
        createScreens();

        loadFavorites();
        loadCatalogue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the catalogue again when returning from the live screen.
        setVodVisible(true);
    }

    @Override
    protected void onDestroy() {
        // Queued loads are dropped and the running one is interrupted.
        loader.shutdownNow();
        vodInfoDialog.dismiss();
        super.onDestroy();
    }

    /** The login reply's ndata (Base64 of the auth XML) as the XML text. */
    public static String decodeNdata(String ndata) {
        // For example, "PGE+" decodes to "<a>". Input that is not valid Base64 gives "".
        try {
            return new String(Base64.decode(ndata, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The catalogue's pages and details, on the auth server of the app's settings. */
    String catalogueBase() {
        return "http://" + MyApplicationMain.getIptvAuth().getAuthIp() + ":16001/VodAPI/";
    }

    /**
     * Lists the catalogue page's categories and opens the first; its Link elements replace the link
     * tree's rows and its mobile_promo_key the mobile code.
     */
    void loadCatalogue() {
        final String url = catalogueBase() + "catalog.xml";
        loader.execute(() -> {
            ArrayList<ItemResult> found = new ArrayList<>();
            try {
                // On a failure, found keeps the categories parsed so far, and those are shown.
                Document doc = parseXml(httpClient.get(url));
                NodeList nl = select(doc, "//IPTV/ItemCategory");
                for (int i = 0; i < nl.getLength(); i++) {
                    Node node = nl.item(i);
                    found.add(new ItemResult(attr(node, "name"), attr(node, "url"), attr(node, "new").equals("1"), attr(node, "adult").equals("1")));
                }
                nl = select(doc, "//IPTV/Link");
                // linktree is emptied before the inserts, so a page without Link elements leaves
                // it empty. A failure before this point keeps the old rows.
                dbHelper.db.execSQL("delete from linktree");
                for (int i = 0; i < nl.getLength(); i++)
                    dbHelper.db.execSQL("insert into linktree(title, thumbnail, url) values(?,?,?)",
                            new Object[] {attr(nl.item(i), "title"), attr(nl.item(i), "thumbnail"), attr(nl.item(i), "url")});
                // A page without the attribute stores "". commit() writes synchronously on the
                // loader thread.
                AuthManager.prefsEditor.putString("mobile_promo_key", attr(doc.getDocumentElement(), "mobile_promo_key")).commit();
            } catch (Exception e) {
            }
            // The lists and adapters are changed only on the UI thread, where the adapters read
            // them.
            runOnUiThread(() -> {
                categories.clear();
                categories.addAll(found);
                ((BaseAdapter) vodCategoryList.getAdapter()).notifyDataSetChanged();
                // The screen starts on the categories; RIGHT leads into the grid.
                vodCategoryList.requestFocus();
                // With no categories nothing opens, and the grid keeps what it had.
                if (!categories.isEmpty()) {
                    vodCategoryList.setSelectedPos(0);
                    openCategory(categories.get(0));
                }
            });
        });
    }

    /** Shows a category's titles; the adult one asks the PIN first (its titles then play without). */
    void openCategory(ItemResult category) {
        if (!category.isAdult()) {
            showAdult(false);
            loadPage(category.getUrl(), category.getName(), vodItems, null, vodGrid);
            return;
        }
        new PinDialog(this).setResultListener(new PinDialog.PinResultListener() {
            @Override
            public void onSuccess() {
                showAdult(true);
                // Adult pages also refill adultCategories with their subcategory links.
                loadPage(category.getUrl(), category.getName(), adultItems, adultCategories, adultGrid);
            }

            @Override
            public void onFailed(int keyCode) {
            }
        }).show();
    }

    void showAdult(boolean adult) {
        vodGrid.setVisibility(adult ? View.GONE : View.VISIBLE);
        adultGrid.setVisibility(adult ? View.VISIBLE : View.GONE);
        adultCategoryList.setVisibility(adult ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts a category page's Items into items (shown by grid) and, when subCategories is given,
     * its ItemCategory links into subCategories. A page with series or anime (type 1 or 2) opens in
     * the category grid, which opens their episodes; its movies stay in items.
     */
    void loadPage(String url, String genre, ArrayList<VodItem> items, ArrayList<Category> subCategories, RecyclerView grid) {
        loader.execute(() -> {
            ArrayList<VodItem> found = new ArrayList<>();
            ArrayList<Category> links = new ArrayList<>();
            boolean series = false;
            try {
                Document doc = parseXml(httpClient.get(url));
                NodeList nl = select(doc, "//IPTV/Item");
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    // Items of type 1 or 2 are not put in the grid. A single one is enough to open
                    // the page in the category browser.
                    if (attr(n, "type").equals("1") || attr(n, "type").equals("2")) {
                        series = true;
                        continue;
                    }
                    // Missing attributes arrive as "", and lock and new are true only when the
                    // value is "1".
                    found.add(new VodItem(attr(n, "file"), attr(n, "name"), attr(n, "url"), attr(n, "url2"), attr(n, "subtitle"),
                            attr(n, "lock").equals("1"), genre, attr(n, "urlmap"), attr(n, "imdb_average"), attr(n, "new").equals("1")));
                }
                nl = select(doc, "//IPTV/ItemCategory");
                for (int i = 0; i < nl.getLength(); i++)
                    links.add(new Category(attr(nl.item(i), "name"), attr(nl.item(i), "url")));
            } catch (Exception e) {
            }
            // A final copy of series, because the lambda below cannot capture a variable that is
            // reassigned.
            boolean inCategoryGrid = series;
            runOnUiThread(() -> {
                if (inCategoryGrid) {
                    categoryBrowser.setTitleAndUrl(genre, url);
                    categoryBrowser.showWithTitle(genre);
                }
                items.clear();
                items.addAll(found);
                // The old selection is cleared, because its position no longer matches the new
                // list.
                if (grid.getAdapter() instanceof VodItemAdapter)
                    ((VodItemAdapter) grid.getAdapter()).clearSelection();
                grid.getAdapter().notifyDataSetChanged();
                // Only the adult path passes subCategories. Ordinary categories pass null.
                if (subCategories != null) {
                    subCategories.clear();
                    subCategories.addAll(links);
                    ((BaseAdapter) adultCategoryList.getAdapter()).notifyDataSetChanged();
                }
            });
        });
    }

    static NodeList select(Document doc, String path) throws Exception {
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODESET);
    }

    static String attr(Node node, String name) {
        // A missing attribute reads as "", so callers can compare it without a null check.
        Node value = node.getAttributes().getNamedItem(name);
        return value == null ? "" : value.getNodeValue();
    }

    public Document parseXml(String text) throws Exception {
        // Malformed text throws. Callers catch the exception and keep whatever was parsed before
        // it.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /** The movies' favourites (favmovie), then the series' (favlist: the name, the episode list's id). */
    void loadFavorites() {
        favoritesChanged = false;
        sideItems.clear();
        // Movies come first in _id order, then series. These positions are the ones Remove (action
        // 4) uses.
        Cursor c = dbHelper.readableDb.rawQuery("select mid, name, url, url2, srt, pg, genre, urlmap from favmovie order by _id", null);
        while (c.moveToNext())
            sideItems.add(new VodItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getInt(5) == 1, c.getString(6), c.getString(7), "", false));
        c.close();
        c = dbHelper.readableDb.rawQuery("select genreUrl, genre, pg, type from favlist order by _id", null);
        // For series rows, genreUrl becomes the id and genre the title. Remove deletes them by
        // that title.
        while (c.moveToNext())
            sideItems.add(new VodItem(c.getString(0), c.getString(1), "", "", "", c.getInt(2) == 1, "", "", "", false).setType(c.getInt(3)));
        c.close();
        ((BaseAdapter) sideList.getAdapter()).notifyDataSetChanged();
    }

    /** The grid's selection moved: the info panel shows that title. */
    public void onVodSelected(int position) {
        VodItem item = vodItems.get(position);
        showItemInfo(item.getId(), item.getTitle(), "http://posters.example/catalog/files/" + item.getId() + "/poster.jpg",
                "", "", "", item.getRating(), "");
    }

    /** Fills the info panel; the details (story, genres) follow in updateMovieInfo. */
    public void showItemInfo(String id, String name, String posterUrl, String icon, String director, String actor, String rating, String release) {
        // Set first so that details still arriving for the previous title are dropped.
        shownId = id;
        ((TextView) findViewById(R.id.panelTitle)).setText(name);
        ((TextView) findViewById(R.id.panelDirector)).setText(director);
        ((TextView) findViewById(R.id.panelActor)).setText(actor);
        ((TextView) findViewById(R.id.panelStar)).setText(rating);
        ((TextView) findViewById(R.id.panelRelease)).setText(release);
        ((TextView) findViewById(R.id.panelGenre)).setText("");
        ((TextView) findViewById(R.id.panelStory)).setText("");
        Glide.with(this).load(posterUrl).apply(new RequestOptions().error(R.drawable.no_image)).into((ImageView) findViewById(R.id.panelPoster));
    }

    /** The details fetched for mid, shown when the panel still shows that title. */
    public void updateMovieInfo(String mid, String descr, String director, String actor, String genre1, String genre2, String genre3, String sdUrl, String star) {
        // Details for a title the selection has already left are ignored.
        if (!mid.equals(shownId))
            return;
        ((TextView) findViewById(R.id.panelStory)).setText(descr);
        ((TextView) findViewById(R.id.panelDirector)).setText(director);
        ((TextView) findViewById(R.id.panelActor)).setText(actor);
        ((TextView) findViewById(R.id.panelGenre)).setText(genre1 + (genre2.equals("") ? "" : "," + genre2) + (genre3.equals("") ? "" : "," + genre3));
        ((TextView) findViewById(R.id.panelStar)).setText(star);
    }

    /**
     * Same as updateMovieInfo. sdUrl is not shown.
     */
    public void updateDetails(String mid, String story, String director, String actor, String genre1, String genre2, String genre3, String sdUrl, String star) {
        updateMovieInfo(mid, story, director, actor, genre1, genre2, genre3, sdUrl, star);
    }

    /** The detail JSON of a title (descr, director, actor, star, release, genre). */
    public String getInfoUrl(String mid) {
        // For example, mid "123" gives ".../VodAPI/files/123/info.json".
        return catalogueBase() + "files/" + mid + "/info.json";
    }

    public String buildDetailUrl(String mediaId) {
        return getInfoUrl(mediaId);
    }

    /** The body of a GET, "" when it fails. */
    public String downloadString(String url) {
        // Any failure, timeouts included, gives "", so callers must treat "" as no data.
        try {
            return httpClient.get(url);
        } catch (Exception e) {
            return "";
        }
    }

    public String downloadDetail(String url) {
        return downloadString(url);
    }

    public String downloadEpisodeList(String url) {
        return downloadString(url);
    }

    /** Changes with each start of the catalogue, so posters are fetched again. */
    public long getPosterCacheKey() {
        return posterCacheKey;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public void setMenuOpen(boolean open) {
        menuOpen = open;
    }

    public void closeMenu() {
        menuDialog.dismiss();
    }

    /** The info and series dialogs' hearts change the favourites beside the grid. */
    void onFavoritesClosed(DialogInterface dialog) {
        if (favoritesChanged)
            loadFavorites();
    }

    /**
     * Plays a stream of a title: url2, or url when it has none. A stream downloaded into the media
     * folder plays from its file (URL type 3), with the download's progress shown.
     */
    public void playMovie(int type, String label, String url, String extension, String url2, String mid, String name, String genre, int season, boolean locked, String srt, String urlMapKey) {
        // url2 is preferred, and an empty url2 falls back to url.
        String playUrl = url2.equals("") ? url : url2;
        int urlType = 0;
        // Reset before every play, so mode 3 from a previous title does not carry over.
        authManager.setSourceMode(0);
        // Only a download of this exact stream whose file still exists plays locally. Anything
        // else is streamed.
        Cursor c = authManager.readDb.rawQuery("select path from voddown where mid=? and url=?", new String[] {mid, playUrl});
        if (c.moveToFirst() && new File(c.getString(0)).exists()) {
            playUrl = c.getString(0);
            urlType = 3;
            authManager.setSourceMode(3);
            // Lets getBufferSize look up this row's status.
            authManager.downloadMid = mid;
        }
        c.close();
        startActivity(new Intent(this, PlayActivity.class)
                .putExtra("com.valvibex.vod.PlayActivity.PlayUrl", playUrl)
                .putExtra("com.valvibex.vod.PlayActivity.PlayTitle", name)
                .putExtra("com.valvibex.vod.PlayActivity.Mid", mid)
                .putExtra("com.valvibex.vod.PlayActivity.Subtitle", srt)
                .putExtra("com.valvibex.vod.PlayActivity.UrlType", urlType));
    }

    /** Plays an episode; a locked one asks the PIN first. */
    public void playVod(final int type, final String label, final String url, final String extension, final String url2, final String mid, final String name, final String genre, final int season, final boolean locked, final String srt, final String urlMapKey) {
        // A locked episode plays only after the PIN succeeds. A failed PIN does nothing.
        if (!locked) {
            playMovie(type, label, url, extension, url2, mid, name, genre, season, locked, srt, urlMapKey);
            return;
        }
        new PinDialog(this).setResultListener(new PinDialog.PinResultListener() {
            @Override
            public void onSuccess() {
                playMovie(type, label, url, extension, url2, mid, name, genre, season, locked, srt, urlMapKey);
            }

            @Override
            public void onFailed(int keyCode) {
            }
        }).show();
    }

    /** Queues url2 in voddown for DownloadService, into the media folder as <mid>.<extension>. */
    public void startDownload(String mid, String title, String genre, String url2, boolean movie, boolean locked) {
        // For example, mid "42" and url2 ".../a/film.mp4?x=1" give "<media folder>42.mp4", since
        // the query is not part of the path.
        String path = authManager.getMediaDirectory() + mid + "." + FilenameUtils.getExtension(Uri.parse(url2).getPath());
        // The row starts at status 0, and DownloadService sets it to 1 when done. regdate is in
        // seconds.
        authManager.writeDb.execSQL("insert or replace into voddown(mid, title, genre, movie, url, path, regdate, status, pg) values(?,?,?,?,?,?,?,0,?)",
                new Object[] {mid, title, genre, movie ? 1 : 0, url2, path, System.currentTimeMillis() / 1000, locked ? 1 : 0});
        // One start per queued mid. The service runs them one at a time.
        startService(new Intent(this, DownloadService.class).putExtra("mid", mid));
    }

    /** Hides the catalogue while the live screen plays, shows it again on return. */
    public void setVodVisible(boolean visible) {
        // INVISIBLE keeps the layout in place, so focus and positions are unchanged on return.
        findViewById(R.id.vodRoot).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Starts the live screen, which plays the channel saved as lastChId. */
    public void playLastChannel() {
        startActivity(new Intent(this, com.valvibex.iptvauth.PlayActivity.class));
    }

    void createScreens() {
        seriesDialog = new EpisodeDialog(this);
        seriesDialog.setOnDismissListener(this::onFavoritesClosed);
        categoryBrowser = new SeriesMoreDialog(this);
        categorySpinner = vodCategoryList;
        menuDialog = new MenuDialog(this, this::onMenuAction);
        linkTreeDialog = new LinkTreeDialog(this, new LinkTreeDialog.Listener() {});
        mobileCodeDialog = new MobileCodeDialog(this, new MobileCodeDialog.MobileCodeListener() {});
    }

    /** MENU opens the menu (with Remove and Remove all on the favourites); red the link tree, green the mobile code. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuOpen = true;
            // Mode 1, used while the favourites have focus, is the one with Remove and Remove all.
            menuDialog.showForMode(sideList.hasFocus() ? 1 : 0);
        } else if (keyCode == KeyEvent.KEYCODE_PROG_RED) {
            linkTreeDialog.show();
        } else if (keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
            mobileCodeDialog.show();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /** The menu's codes: 0 favourites, 1 search (the titles by letter), 2 settings (the PIN), 4 remove, 5 remove all; -1 nothing. */
    void onMenuAction(int action) {
        // This is -1 when no favourite is selected, and action 4 then does nothing.
        int selected = sideList.getSelectedItemPosition();
        if (action == 0) {
            sideList.requestFocus();
        } else if (action == 1) {
            // Search reuses the category browser, pointed at search.xml.
            categoryBrowser.setTitleAndUrl(getString(R.string.search), catalogueBase() + "search.xml");
            categoryBrowser.showWithTitle(getString(R.string.search));
        } else if (action == 2) {
            new app.dialogs.PinDialog(this, result -> { }).show();
        } else if (action == 4 && selected >= 0) {
            // Movies are deleted by mid and series by title, so series favourites with the same
            // name are removed together.
            if (sideItems.get(selected).getType() == 0)
                dbHelper.writableDb.execSQL("delete from favmovie where mid=?", new Object[] {sideItems.get(selected).getId()});
            else
                dbHelper.writableDb.execSQL("delete from favlist where genre=?", new Object[] {sideItems.get(selected).getTitle()});
            loadFavorites();
        } else if (action == 5) {
            // Remove all empties both favourites tables.
            dbHelper.writableDb.execSQL("delete from favmovie");
            dbHelper.writableDb.execSQL("delete from favlist");
            loadFavorites();
        }
    }
}
