/*
 * Runs the live-TV screen. onCreate builds the player, banner, menu and the two lists, then starts
 * loadLists on a worker thread. That thread refills the iptvlist and epg tables and parses the
 * soccer schedule, then hands the matches to onListsLoaded on the UI thread. Channel rows are
 * always read back from iptvlist through channelQuery and item. Clicks, typed numbers, soccer
 * matches, reservations and the startup choice all go through open, which asks for the PIN on
 * locked channels before tune and playChannel. keyword and sortByName decide what showChannels
 * lists after the search row.
 */
package com.valvibex.iptvauth;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.valvibex.vodauth.PinDialog;
import com.valvibex.vodauth.widget.MyListView;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.channels.HistoryChannelAdapter;
import app.channels.RecentWatchStore;
import app.channels.SoccerChannelAdapter;
import app.dialog.ChangePinDialog;
import app.dialog.ChannelNumberDialog;
import app.dialog.ExitConfirmDialog;
import app.dialog.HistoryDialog;
import app.dialog.MenuDialog;
import app.dialog.ReservationAskDialog;
import app.dialog.SearchDialog;
import app.dialog.VodBannerDialog;
import model.ChannelItem;
import model.SoccerChannel;

/**
 * The live-TV screen: loads the channel list, the EPG and the soccer schedule from the auth
 * server, plays a channel with ExoPlayer, and opens the app.dialog dialogs from the remote.
 */
public class PlayActivity extends AppCompatActivity implements VodBannerDialog.PlayerHook {
    /**
     * The text ends in "where ", so callers append only their condition. item() reads the columns
     * by these positions.
     */
    static final String CHANNEL_COLUMNS = "select _id,title,genre,pglock,sc,url,num,mid from iptvlist where ";

    /**
     * onCreate points both fields at the same AuthManager instance. epgManager is the one used for
     * the EPG database and the choice of server.
     */
    public AuthManager authManager;
    public AuthManager epgManager;
    /**
     * Holds the _id of the channel last tuned, as text. It is empty until the first tune.
     */
    public String currentChannelId = "";
    public RecentWatchStore history;
    public ExoPlayer player;

    MyListView channelList;
    ListView soccerList;
    /**
     * Row 0 is always the search entry that showChannels adds, so real channels start at index 1.
     */
    final ArrayList<ChannelItem> channels = new ArrayList<>();
    final ArrayList<SoccerChannel> matches = new ArrayList<>();
    HistoryChannelAdapter channelAdapter;
    SoccerChannelAdapter soccerAdapter;
    MenuDialog menuDialog;
    VodBannerDialog banner;
    /**
     * Holds the iptvlist row of the stream playChannel last found. While it is null, the timeline
     * listener shows no banner.
     */
    ChannelItem playing;
    String keyword = "";
    boolean sortByName;
    /**
     * Stays 0 until a load of all three lists succeeds.
     */
    long logoVersion;
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        // The IPTV session object serves both purposes, so its settings and databases are shared.
        authManager = epgManager = MyApplicationMain.getIptvAuth();
        history = new RecentWatchStore(this, "iptv.recentbrazil.xml");
        // the callers add "/iptv_duo/...", so no slash at the end
        AuthManager.httpApiUrl = AuthManager.fallbackUrl = "http://" + authManager.getAuthIp() + ":16001";
        // 7 tells the banner that the player is ExoPlayer
        AuthManager.playerType = 7;

        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(findViewById(R.id.surface));
        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // a stream with a duration (not a live one) gets the transport banner
                if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE && player.getDuration() != C.TIME_UNSET && playing != null) {
                    banner.setContent(playing.getName(), playing.getChannelId(), programmeNow(playing.getChannelId()));
                    banner.showTimed(10 * 1000);
                }
            }
        });
        // The banner is built after httpApiUrl is assigned above, because it is given that URL
        // here.
        banner = new VodBannerDialog(this, AuthManager.httpApiUrl, this);
        menuDialog = new MenuDialog(this, this::onMenuSelected);

        channelList = findViewById(R.id.chList);
        channelAdapter = new HistoryChannelAdapter(this, channels);
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            // Position 0 is the search row, not a channel.
            if (position == 0) {
                search();
            } else {
                open(channels.get(position));
            }
        });
        soccerList = findViewById(R.id.soccerList);
        soccerAdapter = new SoccerChannelAdapter(this, matches);
        soccerList.setAdapter(soccerAdapter);
        soccerList.setOnItemClickListener((parent, view, position, id) -> watch(matches.get(position)));

        // Downloads and database writes run off the UI thread. The results come back through
        // onListsLoaded.
        new Thread(this::loadLists).start();
    }

    @Override
    protected void onDestroy() {
        // Frees the player's decoders and surface before the activity goes away.
        player.release();
        super.onDestroy();
    }

    /** Downloads the lists into iptvlist, epg and the soccer schedule; on failure the stored rows stay. */
    void loadLists() {
        // onCreate sets fallbackUrl and httpApiUrl to the same value, so both branches give the
        // same base here.
        String base = epgManager.useFallbackServer() ? AuthManager.fallbackUrl : AuthManager.httpApiUrl;
        ArrayList<SoccerChannel> loaded = new ArrayList<>();
        try {
            // Each table is replaced in its own transaction. If a later download fails, the tables
            // already stored keep their new rows and the rest keep their old ones.
            store(AuthManager.prefDatabase, "iptvlist", fetch(base + "/iptv_duo/iptvlist.xml.gz"),
                    "title", "num", "mid", "genre", "pglock", "sc", "url", "category");
            store(epgManager.epgDatabase, "epg", fetch(base + "/iptv_duo/epg.xml.gz"),
                    "chid", "type", "start", "stop", "title", "descr");
            NodeList items = fetch(base + "/iptv_duo/soccer.xml.gz");
            for (int i = 0; i < items.getLength(); i++) {
                Node n = items.item(i);
                // A missing start, stop or kickoff reads as "", which makes parseLong throw. The
                // catch then leaves loaded holding the matches parsed so far.
                loaded.add(new SoccerChannel(attr(n, "logo"), attr(n, "channel"), Long.parseLong(attr(n, "start")),
                        Long.parseLong(attr(n, "stop")), Long.parseLong(attr(n, "kickoff")),
                        attr(n, "competition_icon"), attr(n, "competition"), attr(n, "title")));
            }
            // Reached only when all three downloads and the parsing succeed.
            logoVersion = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e("PlayActivity", "loading the lists failed", e);
        }
        // This runs even after a failure, so the screen shows whatever iptvlist already holds.
        runOnUiThread(() -> onListsLoaded(loaded));
    }

    NodeList fetch(String url) throws Exception {
        // The body is gunzipped and closed by try-with-resources, and the URL passes through
        // rewriteApiUrl first.
        try (InputStream in = new GZIPInputStream(new URL(authManager.rewriteApiUrl(url)).openStream())) {
            // Only Item elements under an IPTV element are returned, and a document without any
            // gives an empty list.
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate("//IPTV/Item",
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in), XPathConstants.NODESET);
        }
    }

    static String attr(Node node, String name) {
        Node value = node.getAttributes().getNamedItem(name);
        // A missing attribute reads as "", so store() writes an empty string rather than null.
        return value == null ? "" : value.getNodeValue();
    }

    /** Replaces the table's rows with the items, one column per attribute of the same name. */
    static void store(SQLiteDatabase db, String table, NodeList items, String... columns) {
        // The statement is compiled once and reused for every row. For example, the columns title
        // and num give "insert into iptvlist(title,num) values(?,?)".
        SQLiteStatement insert = db.compileStatement("insert into " + table + "(" + TextUtils.join(",", columns)
                + ") values(" + TextUtils.join(",", Collections.nCopies(columns.length, "?")) + ")");
        db.beginTransaction();
        try {
            // The delete sits inside the transaction, so a failed insert rolls it back too and the
            // old rows stay.
            db.execSQL("delete from " + table);
            for (int i = 0; i < items.getLength(); i++) {
                for (int k = 0; k < columns.length; k++) {
                    // Every column is bound again on each row, so no value carries over. All
                    // values go in as text.
                    insert.bindString(k + 1, attr(items.item(i), columns[k]));
                }
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void onListsLoaded(ArrayList<SoccerChannel> loaded) {
        // Matches are only appended, and loadLists runs once per onCreate.
        matches.addAll(loaded);
        soccerAdapter.notifyDataSetChanged();
        showChannels();
        // The saved lastChId is looked up in the whole table, whatever the language or keyword.
        // Otherwise the first real channel at index 1 is used, and with only the search row
        // nothing plays.
        Cursor c = channelQuery("_id=?", AuthManager.prefs.getString("lastChId", ""));
        ChannelItem first = c.moveToFirst() ? item(c) : channels.size() > 1 ? channels.get(1) : null;
        c.close();
        if (first != null) {
            open(first);
        }
        // Focus is given to the list so the remote's arrow keys move through the channels.
        channelList.requestFocus();
    }

    Cursor channelQuery(String where, String... args) {
        return AuthManager.prefDatabase.rawQuery(CHANNEL_COLUMNS + where, args);
    }

    /**
     * The column indexes follow CHANNEL_COLUMNS: 0 _id, 1 title, 2 genre, 3 pglock, 4 sc, 5 url, 6
     * num and 7 mid. Any non-zero pglock means locked.
     */
    static ChannelItem item(Cursor c) {
        return new ChannelItem(c.getString(7), c.getString(1), c.getString(2), c.getInt(3) != 0, c.getString(5),
                0, c.getInt(0), 0, "", false, c.getString(4), c.getInt(6));
    }

    static String lang() {
        // Without a saved language, "brazil" is used as the category.
        return AuthManager.prefs.getString("lang", "brazil");
    }

    /** The search entry, then the channels of the language whose name has the keyword. */
    void showChannels() {
        channels.clear();
        // This placeholder row has no stream, and the click handler sends its position to
        // search().
        channels.add(new ChannelItem("", getString(R.string.search), "", false, "", 0, 0, 0, "__SEARCH__", false, "", 0));
        // For example, keyword "news" with sortByName false gives "category=? and title like ?
        // order by num" with the arguments lang() and "%news%". An empty keyword gives "%%", which
        // matches every non-null title.
        Cursor c = channelQuery("category=? and title like ? order by " + (sortByName ? "title" : "num"), lang(), "%" + keyword + "%");
        while (c.moveToNext()) {
            channels.add(item(c));
        }
        c.close();
        channelAdapter.notifyDataSetChanged();
    }

    void search() {
        SearchDialog dialog = new SearchDialog(this);
        dialog.setOnDismissListener(d -> {
            // The list changes only when SearchDialog has set newSearch. The keyword is read per
            // language, from "lastSearch." followed by the language.
            if (AuthManager.prefs.getBoolean("newSearch", false)) {
                keyword = AuthManager.prefs.getString("lastSearch." + lang(), "");
                showChannels();
            }
        });
        dialog.show();
    }

    String programmeNow(String chid) {
        // start is compared in seconds, so the current time is divided by 1000. This gives the
        // latest type-0 programme that has begun. stop is not checked, and with no such row the
        // result is "".
        Cursor c = epgManager.epgDatabase.rawQuery("select descr from epg where chid=? and type=0 and start<=? order by start desc limit 1",
                new String[]{chid, "" + System.currentTimeMillis() / 1000});
        String descr = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return descr;
    }

    /** A locked channel asks the PIN first. */
    void open(ChannelItem channel) {
        // An unlocked channel plays at once.
        if (!channel.isLocked()) {
            tune(channel);
            return;
        }
        new PinDialog(this).setResultListener(new PinDialog.PinResultListener() {
            @Override
            public void onSuccess() {
                tune(channel);
            }

            // A wrong PIN does nothing, so the current channel keeps playing.
            @Override
            public void onFailed(int keyCode) {
            }
        }).show();
    }

    void tune(ChannelItem channel) {
        // The category is set before the old stream stops and the new one starts. currentChannelId
        // changes only after playChannel returns.
        authManager.setCategory(channel.getCategory());
        stopPlayback();
        playChannel(channel.getUrl(), channel.getMid(), channel.getNum());
        currentChannelId = "" + channel.getId();
    }

    /** Plays the stream and records the channel as the newest in the recent list and as lastChId. */
    public void playChannel(String url, String mid, int num) {
        // The stream starts before the lookup. If mid has no row, it still plays, but playing, the
        // history, lastChId and the label stay as they were.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
        Cursor c = channelQuery("mid=?", mid);
        if (c.moveToFirst()) {
            playing = item(c);
            history.insert(mid, playing.getCategory(), playing.getName(), url);
            // commit() writes synchronously, so lastChId is there for onListsLoaded on the next
            // start.
            AuthManager.prefsEditor.putString("lastChId", "" + playing.getId()).commit();
            ((TextView) findViewById(R.id.nowPlaying)).setText(num + "  " + playing.getName());
        }
        c.close();
    }

    public void stopPlayback() {
        player.stop();
    }

    public int getCurrentPosition() {
        return (int) player.getCurrentPosition();
    }

    public int getDuration() {
        // C.TIME_UNSET, the player's value for an unknown duration, becomes 0 for callers.
        return player.getDuration() == C.TIME_UNSET ? 0 : (int) player.getDuration();
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    /** Changes when the lists are loaded again, so Glide fetches the logos anew. */
    public long getLogoVersion() {
        return logoVersion;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The digit is the key code minus KEYCODE_0, so KEYCODE_7 gives 7. The dialog later
            // calls tuneNumber with the full number.
            new ChannelNumberDialog(this, keyCode - KeyEvent.KEYCODE_0, this::tuneNumber).show();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // 1 on the soccer schedule (with reservation), 2 (settings only) while there are no channels
            menuDialog.showMenu(soccerList.hasFocus() ? 1 : channels.size() > 1 ? 0 : 2);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) {
            // The LAST_CHANNEL key opens HistoryDialog instead of the default handling.
            new HistoryDialog(this).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** BACK on a search result shows the whole list again; on the whole list it asks before leaving. */
    @Override
    public void onBackPressed() {
        // A non-empty keyword means a filtered list is showing, so BACK first restores the full
        // one.
        if (!keyword.isEmpty()) {
            keyword = "";
            showChannels();
        } else {
            new ExitConfirmDialog(this).show();
        }
    }

    /** The number as ChannelNumberDialog names it: in the whole list, whatever the language. */
    void tuneNumber(int number) {
        // num is matched across all categories. If several rows share a number, the first row the
        // query returns is opened.
        Cursor c = channelQuery("num=?", "" + number);
        if (c.moveToFirst()) {
            open(item(c));
        }
        c.close();
    }

    /** 0 favourite: nothing in the app keeps favourite channels, so it does nothing. */
    void onMenuSelected(int code) {
        if (code == 1) {
            // Switches the list order between num and title.
            sortByName = !sortByName;
            showChannels();
        } else if (code == 2) {
            // The dialog's result is ignored; nothing on this screen changes.
            new ChangePinDialog(this, result -> { }).show();
        } else if (code == 3 && soccerList.getSelectedItemPosition() >= 0) {
            // getSelectedItemPosition returns -1 when no match is selected, and the check above
            // skips that case.
            reserve(soccerList.getSelectedItemPosition());
        }
    }

    /** Toggles the match's reservation; a reserved match asks to be watched when it starts. */
    void reserve(int position) {
        SoccerChannel match = matches.get(position);
        // The same call both reserves and cancels.
        match.setReserved(!match.isReserved());
        soccerAdapter.notifyDataSetChanged();
        // Times are in seconds and a startTime of 0 falls back to the kickoff. For example, a
        // start 3600 s from now gives a delay of 3,600,000 ms, and a past start gives 0, so the
        // question comes at once.
        long start = (match.getStartTime() != 0 ? match.getStartTime() : match.getKickoffTime()) * 1000L;
        handler.postDelayed(() -> {
            // The flag is checked when the callback fires, so cancelling before then keeps the
            // dialog from appearing.
            if (match.isReserved()) {
                // The position goes along so the answer can find the same match again.
                new ReservationAskDialog(this, position, match.getTitle(), this::onReservationAnswer).show();
            }
        }, Math.max(0, start - System.currentTimeMillis()));
    }

    void onReservationAnswer(boolean answer, int position) {
        SoccerChannel match = matches.get(position);
        // The reservation is cleared whether the answer is yes or no.
        match.setReserved(false);
        soccerAdapter.notifyDataSetChanged();
        if (answer) {
            watch(match);
        }
    }

    /** Plays the match's channel, if the list has it. */
    void watch(SoccerChannel match) {
        // The match's logo id is compared with the sc column. A match without a channel does
        // nothing.
        Cursor c = channelQuery("sc=?", match.getLogoId());
        if (c.moveToFirst()) {
            open(item(c));
        }
        c.close();
    }
}
