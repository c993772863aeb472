/*
 * Shows one series in a dialog: a season list, the episodes of the chosen season, a poster,
 * descriptive metadata and a favorite toggle. openSeries records the series and starts
 * DetailLoadTask, which fetches series metadata on its own single-thread executor. Each time the
 * dialog is shown, its show listener starts EpisodeLoadTask on a second executor; that task
 * downloads the episode list XML and rewrites the episode table. When the task ends, the distinct
 * seasons are read back into the season list, and picking a season queries the table again to fill
 * the episode list and load the poster. The metadata string fields are shared by both tasks and
 * the UI thread, and pendingSeason and pendingEpisodeName carry a requested position from
 * showAtEpisode through to those later steps.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.AuthManager;
import com.valvibex.vodauth.DownloadService;
import com.valvibex.vodauth.MainActivity;
import com.valvibex.vodauth.widget.MyListView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import json.ParsedList;
import json.ParsedMap;
import app.media.EpisodeAdapter;
import app.media.PopupAdapter;
import app.media.SeasonAdapter;
import model.EpisodeItem;
import model.PopupItem;
import model.SeasonItem;
import json.JsonParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * Call openSeries before show or showAtEpisode, because the show listener passes the mid stored by
 * openSeries to the episode load. onCreate runs on the first show, and every view field used by
 * the task callbacks is assigned there or in the show listener.
 */
public class EpisodeDialog extends Dialog {

	/**
	 * Held weakly so that the dialog alone does not keep the activity reachable; every use
	 * dereferences it with get().
	 */
	private WeakReference<MainActivity> activityRef;

	PopupAdapter	menuAdapter;
	/**
	 * Rebuilt from the clicked episode's stream options on each episode click, then shown through
	 * menuAdapter in episodeMenu.
	 */
	ArrayList<PopupItem> menuItems;
	ListPopupWindow episodeMenu;

	ArrayAdapter<SeasonItem>	seasonAdapter;
	/**
	 * Mutated in place and followed by notifyDataSetChanged, because seasonAdapter was built over
	 * this same list object.
	 */
	ArrayList<SeasonItem>		seasons;
	ArrayAdapter<EpisodeItem>	episodeAdapter;
	/**
	 * Same in-place rule as seasons; cleared on every show, every season pick and every task
	 * start.
	 */
	ArrayList<EpisodeItem> 		episodes;

	boolean	loading;	
	/**
	 * Series id used by DetailLoadTask for the detail request; EpisodeLoadTask compares the first
	 * episode's mid against it.
	 */
	String mediaId;
	/**
	 * Shown in the header and used as the key of this series' row in the favlist table.
	 */
	String genre = "";
	/**
	 * Series id passed to the episode list request and stored as genreUrl when the series is added
	 * to favorites.
	 */
	String mid = "";

    MyListView	seasonList;
    MyListView	episodeList;
    ImageView	posterView;
    
    LinearLayout favLayout;
    
    /**
     * Passed through to playVod and written as the type column of a favorites row.
     */
    int type;

	/**
	 * Only the latest task of each kind is kept, so that starting a new one can cancel the
	 * previous one.
	 */
	private EpisodeLoadTask episodeLoadTask;
	private DetailLoadTask detailLoadTask;
	
	/**
	 * Each pool has one thread and a queue of one, so at most one task runs and one waits. A
	 * further execute while both are taken is rejected by the default handler, so callers cancel
	 * the old task and purge before submitting.
	 */
	private ThreadPoolExecutor episodeExecutor;
	private ThreadPoolExecutor detailExecutor;
    
    /**
     * Index into episodes of the last clicked row; the play/download menu reads it. It stays -1
     * until the first click.
     */
    int selectedEpisode = -1;
    
    /**
     * One parser shared by the episode click handler on the UI thread and by both background
     * tasks; it is reset before most parses.
     */
    JsonParser jsonParser;
    
    /**
     * Episode name to select once its season is listed; cleared after onSeasonSelected uses it.
     */
    String pendingEpisodeName = "";
    /**
     * Season to select after the next episode load: -1 means none, and 0 matches the season-0 row,
     * which lists every episode.
     */
    int    pendingSeason      = -1;

	// Extended metadata
	String story = "";
	/**
	 * Filled only by EpisodeLoadTask when the first episode has its own detail record; when
	 * non-empty it replaces story in the text view.
	 */
	String seasonStory = "";  // Overview of the first episode
	String director = "";
	String actor = "";
	String genre1 = "";
	String genre2 = "";
	String genre3 = "";
	/**
	 * genre1..genre3 hold at most the first three comma-separated parts of this string.
	 */
	String genres = "";  // Comma-separated full genre string
	String sdUrl = "";
	/**
	 * Empty and "0" both hide the rating row.
	 */
	String star = "";
	String release = "";	// Release date

	// Favorite status
	boolean isFavorite = false;

	/**
	 * Only builds the executors and lists; the views exist only after onCreate runs on the first
	 * show.
	 */
	public EpisodeDialog(MainActivity activity) {
		super(activity, R.style.MyDialog);
		activityRef = new WeakReference<>(activity);

		// Create dedicated thread pools for episodes and details
		episodeExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
				new ArrayBlockingQueue<>(1),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r);
						thread.setPriority(Thread.NORM_PRIORITY);
						return thread;
					}
				});
		// Idle pool threads end after the keep-alive, so a discarded dialog leaves none behind.
		episodeExecutor.allowCoreThreadTimeOut(true);

		// Built the same way as episodeExecutor; allowCoreThreadTimeOut lets even its single core
		// thread end after 10 idle seconds.
		detailExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
				new ArrayBlockingQueue<>(1),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r);
						thread.setPriority(Thread.NORM_PRIORITY);
						return thread;
					}
				});
		detailExecutor.allowCoreThreadTimeOut(true);

		episodes = new ArrayList<>();
		seasons = new ArrayList<>();
		jsonParser = new JsonParser();

	    new ImageView(activityRef.get());
	}

	/**
	 * Rebuilds episodes from the episode table for the picked season and loads the poster of its
	 * first row. Season 0 has no WHERE clause and takes every row, which covers list items that
	 * had no season attribute. The row whose name equals pendingEpisodeName is selected
	 * afterwards; if several rows share that name, the last one wins because selectIdx is
	 * overwritten.
	 */
	private void onSeasonSelected(AdapterView<?> parent, View view, int position, long id) {
		SeasonItem item = (SeasonItem)seasonList.getItemAtPosition(position);
		int season = item.getSeason();
		episodes.clear();
		String firstMid = null;
		Cursor cursor;

		int selectIdx = -1;
		if(season != 0 )
		{
			// season is an int, so the concatenation yields a plain numeric filter such as "where
			// season=2".
			cursor = activityRef.get().authManager.readDb.rawQuery("select mid,genre,name,pg,srt,url,url2,urlXML,isNew,urlmap,season from episode where season=" + season, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					String mid = cursor.getString(0);
					String genre = cursor.getString(1);
					String name = cursor.getString(2);
					boolean locked = cursor.getInt(3) == 1 ? true : false;
					String srt = cursor.getString(4);
					String url = cursor.getString(5);
					String url2 = cursor.getString(6);
					String urlXML = cursor.getString(7);
					boolean isNew = cursor.getInt(8) == 1 ? true : false;
					String urlmap = cursor.getString(9);
					int episode_season = cursor.getInt(10);

					// The first row in query order decides the poster for the whole season.
					if (firstMid == null) {
						firstMid = mid;
					}

					episodes.add(new EpisodeItem(mid, genre, name, locked, srt, url, url2, urlmap, urlXML, isNew, episode_season));
					// i is also the row's index in episodes because each row is appended in cursor
					// order, so selectIdx can be passed straight to selectEpisode.
					if (name.equals(pendingEpisodeName))
						selectIdx = i;
					cursor.moveToNext();
				}
			}
		}
		else {
			cursor = activityRef.get().authManager.readDb.rawQuery("select mid,genre,name,pg,srt,url,url2,urlXML,isNew,urlmap,season from episode ", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					String mid = cursor.getString(0);
					String genre = cursor.getString(1);
					String name = cursor.getString(2);
					boolean locked = cursor.getInt(3) == 1 ? true : false;
					String srt = cursor.getString(4);
					String url = cursor.getString(5);
					String url2 = cursor.getString(6);
					String urlXML = cursor.getString(7);
					boolean isNew = cursor.getInt(8) == 1 ? true : false;
					String urlmap = cursor.getString(9);
					int episode_season = cursor.getInt(10);

					if (firstMid == null) {
						firstMid = mid;
					}

					episodes.add(new EpisodeItem(mid, genre, name, locked, srt, url, url2, urlmap, urlXML, isNew, episode_season));
					if (name.equals(pendingEpisodeName))
						selectIdx = i;
					cursor.moveToNext();
				}
			}
		}

		cursor.close();
		episodeAdapter.notifyDataSetChanged();

		// Load the poster only when the first episode changed
		if (firstMid != null) {
			// The tag holds the mid of the poster last requested. Picking season 2 after season 1
			// reloads only if season 2 starts with a different mid, and the show listener resets
			// the tag to "" so the first pick after each show always loads.
			Object existingMid = posterView.getTag(R.id.glide_tag_mid);
			if (existingMid == null || !existingMid.equals(firstMid)) {
				posterView.getDrawable();

				// RGB_565 stores 2 bytes per pixel instead of 4. The signature folds the
				// activity's poster cache key into Glide's cache key, so a new key value makes
				// Glide fetch the image again.
				RequestOptions options = new RequestOptions()
						.format(DecodeFormat.PREFER_RGB_565)
						.signature(new MediaStoreSignature("", activityRef.get().getPosterCacheKey(), 0))
						.dontTransform();

				try {
					// Memory caching is skipped, so each request goes to the disk cache or the
					// network. A failure to start the request is swallowed and the poster stays as
					// it was.
					Glide.with(activityRef.get())
							.load("http://media.example/files/" + firstMid + "/poster.jpg")
							.transition(GenericTransitionOptions.with(R.anim.notice_fadein_500ms))
							.skipMemoryCache(true)
							.apply(options)
							.into(posterView);
					// Set as soon as the request is started, whether or not the image later
					// arrives.
					posterView.setTag(R.id.glide_tag_mid, firstMid);
				} catch (Exception e) {}
			}
		}

		if(pendingEpisodeName!="" &&  selectIdx>=0)
		{
			final int selectIdx_f = selectIdx;
			// Posted so that the selection runs after this handler returns and the list has
			// processed the adapter change.
			episodeList.post(() -> selectEpisode(selectIdx_f));

		}

		if(pendingEpisodeName!="")
			pendingEpisodeName = "";

	}
	
	/**
	 * Checks, selects, scrolls to and focuses the row at position, and records it in the list's
	 * own selected position.
	 */
	private void selectEpisode(int position) {
		episodeList.setItemChecked(position, true);
		episodeList.setSelection(position);
		episodeList.setSelectedPos(position);
		episodeList.smoothScrollToPosition(position);
		episodeList.requestFocus();
	}

	/**
	 * Stores the new ids and clears the story fields before starting DetailLoadTask, which reads
	 * mediaId from this object. Cancelling the previous task and purging frees the executor's
	 * single queue slot. Synchronized, so two callers cannot interleave the cancel and restart.
	 */
	private synchronized void loadDetails(final String mediaId, final String genre, final String mid, String thumbnail,
										  boolean withActivityUpdate, boolean episodeAsync) {
		this.mediaId = mediaId;
		this.story = "";
		this.seasonStory = "";  // Reset season story
		this.genre = genre;
		this.mid = mid;

		if (detailLoadTask != null)
			detailLoadTask.cancel(true);

		// Execute detail load task on dedicated executor (independent from episode loading)
		detailExecutor.purge();
		detailLoadTask = new DetailLoadTask();
		// The flags go through AsyncTask as the strings "yes" and "no"; doInBackground reads
		// withActivityUpdate from index 1.
		detailLoadTask.executeOnExecutor(detailExecutor, mid, (withActivityUpdate ? "yes" : "no"), (episodeAsync ? "yes" : "no"));
	}

	// open series VOD, all episodes
	public void openSeries(int type, String mediaId, String genre, String mid, String thumbnail) {
		loadDetails(mediaId, genre, mid, thumbnail, true, true);

		pendingEpisodeName = "";
		pendingSeason = 0;
		this.type = type;
	}
	
	/**
	 * The pending values are set after show() returns. They are first read in
	 * EpisodeLoadTask.onPostExecute and onSeasonSelected, which run only after the background
	 * download, so they still take effect.
	 */
	public void showAtEpisode(int season, String ep)
	{
		super.show();

		pendingSeason = season;
		pendingEpisodeName = ep;
	}

	/**
	 * Runs once, on the first show; it only wires views and listeners, and all loading starts in
	 * the show listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_episode3);
		
		/*
		////////////////////////
		// Select Season
		////////////////////////
		 */
		
		seasonList = findViewById(R.id.season);
		seasonAdapter = new SeasonAdapter(activityRef.get(), this.seasons);
		seasonList.setAdapter(seasonAdapter);
		// Both the selection path (keys or D-pad) and the click path below end in
		// onSeasonSelected, so moving through seasons reloads episodes too.
		seasonList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				seasonList.setSelectedView(view);
				seasonList.setSelectedPos(position);
				onSeasonSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				seasonList.setSelectedPos(position);
				seasonList.setSelectedView(view);
				seasonList.requestFocus();
				onSeasonSelected(parent, view, position, id);
			}
		});
		
		
		/*
		////////////////////////
		// Select Episode
		////////////////////////
		 */
		episodeAdapter = new EpisodeAdapter(activityRef.get(), this.episodes);
		episodeList = findViewById(R.id.episode);
		episodeList.setAdapter(episodeAdapter);

		// The play/download popup is modal, so while it is open it takes input that would
		// otherwise go to the lists.
		episodeMenu = new ListPopupWindow(activityRef.get());
		menuItems = new ArrayList<>();
		menuAdapter = new PopupAdapter(activityRef.get(), menuItems);
		episodeMenu.setAdapter(menuAdapter);
		episodeMenu.setModal(true);
		episodeMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Download entries are told apart from play entries by the PopupItem flag. Both
				// kinds carry the same url and url2 taken from the stream option.
				if (menuItems.get(position).isDownload()) {
					// Download button clicked
					activityRef.get().startDownload(
						episodes.get(selectedEpisode).getMid(),
						episodes.get(selectedEpisode).getName(),
						episodes.get(selectedEpisode).getUrl(),
						menuItems.get(position).getUrl2(),
						false,
						episodes.get(selectedEpisode).isLocked()
					);
				} else {
					// Play button clicked
					activityRef.get().playVod(
						type,
						"",
						menuItems.get(position).getText(),
						"",
						menuItems.get(position).getUrl2(),
						episodes.get(selectedEpisode).getMid(),
						episodes.get(selectedEpisode).getName(),
						episodes.get(selectedEpisode).getUrl(),
						episodes.get(selectedEpisode).getSeason(),
						episodes.get(selectedEpisode).isLocked(),
						episodes.get(selectedEpisode).getSubtitle(),
						""
					);

					// Save episode mid and DB id to prefs for resume dialog
					{
						// The mid is escaped because it is concatenated into SQL. If no row or a
						// failure is found, -1 and "" are stored so that a stale id from an
						// earlier playback is not kept.
						String dbmid = DatabaseUtils.sqlEscapeString(episodes.get(selectedEpisode).getMid());
						Cursor ctemp = null;

						try {
							ctemp = activityRef.get().authManager.readDb.rawQuery("select _id from episode where mid="+dbmid, null);
							if (ctemp.getCount() > 0) {
								ctemp.moveToFirst();
								AuthManager.prefsEditor.putInt("playingEpisodeDbId", ctemp.getInt(0));
								AuthManager.prefsEditor.putString("playingEpisodeMid", episodes.get(selectedEpisode).getMid());
								AuthManager.prefsEditor.commit();
							}
							else {
								AuthManager.prefsEditor.putInt("playingEpisodeDbId", -1);
								AuthManager.prefsEditor.putString("playingEpisodeMid", "");
								AuthManager.prefsEditor.commit();
							}
						}
						catch(Exception e) {
							AuthManager.prefsEditor.putInt("playingEpisodeDbId", -1);
							AuthManager.prefsEditor.putString("playingEpisodeMid", "");
							AuthManager.prefsEditor.commit();
						}
						finally {
							if (ctemp != null) ctemp.close();
						}
					}
				}
				// Dismissed after either action; the dismiss listener set when the menu opened
				// then restores the list's selector and focus.
				episodeMenu.dismiss();
			}
		});
		episodeMenu.setListSelector(ContextCompat.getDrawable(activityRef.get(), R.color.black) );

		/*
		////////////////////////
		// Episode Info
		////////////////////////
		 */
		setOnShowListener(new OnShowListener() {

			// Runs on every show. It paints the info rows from the metadata fields, which
			// DetailLoadTask may not have filled yet; that task's onPostExecute repaints them when
			// it finishes later.
			@Override
			public void onShow(DialogInterface dialog) {
				TextView infoStory = (TextView) findViewById(R.id.infoStory);
				infoStory.setText("");
				if (!"".equals(story)) {
					infoStory.setText(story);
					findViewById(R.id.layoutStory).setVisibility(View.VISIBLE);
				}

				// posterView is first assigned here, so onSeasonSelected depends on this listener
				// having run; it does, since the episode load starts here.
				posterView = (ImageView) findViewById(R.id.infoPoster);
				// Clearing the tag and showing black keeps the previous series' poster from
				// staying visible and forces onSeasonSelected to load again.
				posterView.setTag(R.id.glide_tag_mid, "");
				posterView.setImageDrawable(new ColorDrawable(Color.BLACK));
				if (!genre.equals("")) {
					((TextView) findViewById(R.id.genre)).setText(genre);
					findViewById(R.id.genre).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.genre).setVisibility(View.GONE);
				}
				
				if (!star.equals("") && !star.equals("0")) {
					findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
					TextView txtStar = (TextView) findViewById(R.id.tvStar);
					txtStar.setText(star);
				}
				else {
					findViewById(R.id.layoutStar).setVisibility(View.GONE);
				}

				if (!release.equals("")) {
					findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
					TextView txtRelease = (TextView) findViewById(R.id.tvRelease);
					txtRelease.setText(release);
				}
				else {
					findViewById(R.id.layoutRelease).setVisibility(View.GONE);
				}

				if (!genres.equals("")) {
					findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
					TextView txtGenre = (TextView) findViewById(R.id.tvGenre);
					txtGenre.setText(genres);
				}
				else {
					findViewById(R.id.layoutGenre).setVisibility(View.GONE);
				}

				if (!director.equals("")) {
					TextView txtDir = (TextView) findViewById(R.id.tvDirector);
					txtDir.setText(director);
					findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.layoutDirector).setVisibility(View.GONE);
				}

				if (!actor.equals("")) {
					TextView txtActor = (TextView) findViewById(R.id.tvActor);
					txtActor.setText(actor);
					findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.layoutActor).setVisibility(View.GONE);
				}

				// Show loading indicator
				((ProgressBar)findViewById(R.id.pbHeaderProgress)).setVisibility(View.VISIBLE);

				// Cancel any previous episode task
				if (episodeLoadTask != null) {
					// Cancelling makes the old task skip onPostExecute, so its seasons are not
					// added to this show's list.
					episodeLoadTask.cancel(true);
				}

				// Clear episode list immediately to avoid showing stale episodes from previous show
				episodeExecutor.purge();
				episodes.clear();
				episodeAdapter.notifyDataSetChanged();
				episodeLoadTask = new EpisodeLoadTask();
				// Clear any pending episode tasks before starting new one
				episodeExecutor.purge();
				// Starts the load with the series mid stored by openSeries.
				episodeLoadTask.executeOnExecutor(episodeExecutor, mid, "no");

				// Check whether this series is a favorite
				Cursor cFavCheck = null;
				try {
					// Favorites are keyed by genre. A failed query leaves isFavorite at its
					// previous value.
					final String dbGenre = DatabaseUtils.sqlEscapeString(genre);
					cFavCheck = activityRef.get().authManager.readDb.rawQuery("select _id from favlist where genre=" + dbGenre, null);
					isFavorite = cFavCheck.getCount() > 0;
				} catch (Exception e) {
				} finally {
					if (cFavCheck != null) cFavCheck.close();
				}
				ImageView ivFav = findViewById(R.id.ivFav);
				ivFav.setImageResource(isFavorite ? R.drawable.icon_vod_fav3_s : R.drawable.icon_vod_fav3_n);
			}
		});

		// Builds the play/download menu for the clicked episode and toggles it: a click while the
		// menu is open closes it.
		episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				episodeList.setSelectedPos(position);
								
				selectedEpisode = position;
				// A JSON array of objects with text, url, url2 and optional srt. For
				// [{"text":"HD","url":"a","url2":"b"}] the menu gets a play entry "HD" and, if
				// isDownloadable("b") is true, a download entry with the same urls.
				String extra = episodes.get(position).getStreamOptions();


				menuItems.clear();

				int    i;
				String udname, uurl, uurl2, usrt;

				try {
					// The parser is shared with the background tasks and holds state, so it is
					// reset before each parse.
					jsonParser.reset();
					ParsedList uurls = (ParsedList) jsonParser.parse(extra);

					for (i = 0; i < uurls.size(); i++) {
						HashMap<String, Object> enc = (ParsedMap) uurls.get(i);

						// A missing text, url or url2 key makes toString throw. The catch below
						// ends the loop, and the entries built so far stay in the menu.
						udname = enc.get("text").toString();
						uurl = enc.get("url").toString();
						uurl2 = enc.get("url2").toString();
						usrt = enc.get("srt") != null ? enc.get("srt").toString() : "";

						// Options with empty text are left out, and so is their download entry.
						if (!udname.equals("")) {
							menuItems.add(new PopupItem(R.drawable.icon_play_blue, udname, uurl, uurl2));

							// Add a download entry when the stream can be downloaded
							if (DownloadService.isDownloadable(uurl2)) {
								menuItems.add(new PopupItem(R.drawable.icon_down_n,
										activityRef.get().getString(R.string.download_button_text),
										uurl, uurl2));
							}
						}
					}
				} catch (Exception e) {

				}

				menuAdapter.notifyDataSetChanged();

				// Open or close menu
				if(episodeMenu.isShowing()) {
					episodeMenu.dismiss();
				}				
				else {
										
					// While the menu is open the list loses focus and uses a transparent selector;
					// the dismiss listener restores the white selector and focus.
					episodeList.clearFocus();
					episodeList.setSelector(R.drawable.rectangle_selector_transparent);
					episodeMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							episodeList.setSelector(R.drawable.white_rectangle_selector);
							episodeList.requestFocusFromTouch();
							episodeList.requestFocus();
						}
					});
					// Anchored to the clicked row so that the popup opens next to it.
					episodeMenu.setAnchorView(view);
					episodeMenu.show();
					// Preselecting the first entry gives D-pad users a starting point in the menu.
					episodeMenu.setSelection(0);
				}
				
			}
		});
		
		
		// Only records the highlighted row; the menu opens on click alone.
		episodeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				episodeList.setSelectedPos(position);
				episodeList.setSelectedView(view);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});       
		
		// Gives the story text a highlight while it has focus, so remote navigation shows where
		// focus is.
		findViewById(R.id.infoStory).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource( (hasFocus ? R.drawable.white_rectangle_selector : R.color.transparent) );
			}
		});

		favLayout = (LinearLayout) findViewById(R.id.layoutFav);
		favLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource( (hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border) );
			}
		});

		favLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set on every toggle, in either direction, so the activity knows its favorites
				// may have changed.
				activityRef.get().favoritesChanged = true;
				if(isFavorite)
				{
					// Remove from Favorite
					isFavorite = false;

					// Removes every favlist row whose genre equals this series' genre.
					try {
						final String dbGenre = DatabaseUtils.sqlEscapeString(genre);
						activityRef.get().authManager.writeDb.execSQL("delete from favlist where genre=" + dbGenre);
					}
					catch (Exception e) {}
				}
				else
				{
					// Add to Favorite
					isFavorite = true;

					// Columns get type, genre, mid as genreUrl, the first episode's mid as poster,
					// 0 as pg and an empty star. With type 2, genre 'X', mid 'm1' and first
					// episode 'e1', the values are (2,'X','m1','e1',0,'').
					final String dbGenre = DatabaseUtils.sqlEscapeString(genre);
					final String dbMid = DatabaseUtils.sqlEscapeString(mid);
					Cursor cFav = null;

					try {

						// Get first episode mid for poster
						String posterMid = "";

						// Lowest _id is the first row inserted by the latest episode load, that
						// is, the first Item of the list.
						cFav = activityRef.get().authManager.readDb.rawQuery("select mid from episode order by _id asc limit 1;", null);
						cFav.moveToFirst();

						if(cFav.getCount()>0)
						{
							posterMid = cFav.getString(0);

						}

						// An empty table leaves posterMid "", which escapes to the SQL literal ''.
						posterMid = DatabaseUtils.sqlEscapeString(posterMid);
						String pg = "0";
						String s = "";

						activityRef.get().authManager.writeDb.execSQL("insert or replace into favlist(type,genre,genreUrl, poster, pg, star) values("+type+","+dbGenre+","+dbMid+","+posterMid+","+pg+",'"+s+"')");
					}
					catch (Exception e) {}
					finally {
						if(cFav!=null)
							cFav.close();
					}
				}

				// Update heart icon
				ImageView ivFav = (ImageView) findViewById(R.id.ivFav);
				// Redrawn from isFavorite, which was flipped above before the database call.
				ivFav.setImageResource(isFavorite ? R.drawable.icon_vod_fav3_s : R.drawable.icon_vod_fav3_n);

			}
		});


	}
	

	/**
	 * Downloads the episode list for a series mid, replaces the episode table with its Item
	 * entries, and may fetch extra metadata for the first episode. It returns an empty list;
	 * onPostExecute reads the seasons back from the table instead.
	 */
	class EpisodeLoadTask extends AsyncTask<String, Void, ArrayList<EpisodeItem>> {

		@Override
		protected ArrayList<EpisodeItem> doInBackground(String... params) {
			String midvod = params[0];
			params[1].equals("yes");

			// Episodes are stored in the database; the returned list stays empty
			ArrayList<EpisodeItem> tmpEpisodes = new ArrayList<>();

			// Fetch the episode list XML and store it in the database
			XmlPullParser xp;
			String newMediaId = null;  // Track first episode's mediaId for metadata refresh
			boolean stored = false;

			try {
				// The URL is built by authManager from the series mid, and the body is downloaded
				// through the activity.
				String xmlURL = activityRef.get().authManager.getEpisodeListUrl(midvod);

				String xmlContent = activityRef.get().downloadEpisodeList(xmlURL);

				xp = Xml.newPullParser();
				xp.setInput(new StringReader(xmlContent));

				String strName;
				String strValue;
				String	url, urlmap, name, srt, isNew, season, pg;

				// Iterate XML tags to obtain data
				int eventType= xp.getEventType();

				// Only Item tags inside an IPTVList element are stored; the START_TAG and END_TAG
				// of IPTVList switch this flag on and off.
				int isIPTV = 0;

				SQLiteDatabase db = activityRef.get().authManager.writeDb;

				SQLiteStatement stmt = null;

				try
				{
					// Compiled once and rebound for each Item, so each row costs one bind and
					// insert.
					stmt = db.compileStatement("INSERT INTO episode(mid,name,url,url2,pg,srt,genre,season,urlXML,isNew,urlmap) VALUES(?,?,?,?,?,?,?,?,?,?,?)");

					// The DELETE and all inserts share one transaction. An exception skips
					// setTransactionSuccessful, so endTransaction rolls back and the table is
					// emptied below. A cancel only breaks the loop, so the rows inserted so far
					// are committed.
					db.beginTransaction();
					db.execSQL("DELETE FROM episode");

					while (eventType != XmlPullParser.END_DOCUMENT) {

						// Check for cancellation between XML elements
						if (isCancelled()) {
							break;
						}

						if (eventType == XmlPullParser.START_TAG) {
							strName = xp.getName();
							if ("IPTVList".equals(strName))
								isIPTV = 1;
							else if (isIPTV != 0 && "Item".equals(strName)) {
								strValue = xp.getAttributeValue(null, "name");
								name = strValue == null ? "" : strValue;

								strValue = xp.getAttributeValue(null, "url");
								url = strValue == null ? "" : strValue;

								// The url3 attribute goes into the url2 column; the url2 attribute
								// is not read.
								String url3 = xp.getAttributeValue(null, "url3");
								url3 = url3 == null ? "" : url3;

								strValue = xp.getAttributeValue(null, "lock");
								// Only a lock value of exactly "1" marks an episode locked; a
								// missing attribute counts as "0".
								pg = strValue == null ? "0" : strValue;

								strValue = xp.getAttributeValue(null, "file");
								String mid = strValue == null ? "" : strValue;

								strValue = xp.getAttributeValue(null, "subtitle");
								srt = strValue == null ? "" : strValue;

								strValue = xp.getAttributeValue(null, "genre");
								String genre = strValue == null ? "" : strValue;

								strValue = xp.getAttributeValue(null, "t");
								// A missing t gives season 0; a non-numeric value such as "S1"
								// fails parseInt and also leaves 0.
								season = strValue == null ? "0" : strValue;

								strValue = xp.getAttributeValue(null, "new");
								isNew = strValue == null ? "" : strValue;

								strValue = xp.getAttributeValue(null, "urlmap");
								urlmap = strValue == null ? "" : strValue;

								// Store first episode's mediaId for metadata refresh
								if (newMediaId == null) {
									// Only the first stored Item sets this, even when its file
									// attribute is empty.
									newMediaId = mid;
								}

								boolean isLocked = (pg!=null && pg.equals("1"));
								int episodeSeason = 0;
								try {
									episodeSeason = Integer.parseInt(season);
								} catch (NumberFormatException e) {

								}

								// Clears the previous Item's values before binding the next one.
								stmt.clearBindings();						
								stmt.bindString(1, mid);
								stmt.bindString(2, name);
								stmt.bindString(3, url);
								stmt.bindString(4, url3);
								stmt.bindLong(5, isLocked?1:0);
								stmt.bindString(6, srt);
								stmt.bindString(7, genre);
								stmt.bindLong(8, episodeSeason);
								// Each row records the list URL it came from.
								stmt.bindString(9, xmlURL);
								// isNew is stored as 1 only for "1"; any other value, including
								// absent, becomes 0.
								stmt.bindLong(10, isNew.equals("1")?1:0);
								stmt.bindString(11, urlmap);

								stmt.executeInsert();

								String pname = pendingEpisodeName;
								if(pname!=null)
								{
									name.equals(pname);
								}

							}
						}
						else if (eventType == XmlPullParser.END_TAG) {
							if ("IPTVList".equals(xp.getName()))
								isIPTV = 0;
						}

						eventType = xp.next();

					}

					// Reached only when the loop ends without an exception, after END_DOCUMENT or
					// a cancel.
					db.setTransactionSuccessful();
					stored = true;
				}
				catch (Exception e)
				{
				}
				finally
				{
					// endTransaction commits when setTransactionSuccessful ran and rolls back
					// otherwise; errors while closing are ignored.
					try { db.endTransaction(); } catch (Exception ignore) {}

					if (stmt != null) {
						try { stmt.close(); } catch (Exception ignore) {}
					}
				}

				// Fetch the first episode's metadata when it differs from the series
				if (newMediaId != null && !newMediaId.equals(mediaId)) {
					// Runs when the first episode's mid differs from the series mediaId. It
					// overwrites seasonStory, director, actor, star and genre1..genre3, the same
					// fields DetailLoadTask writes on the other executor, so the value written
					// last is the one shown. A missing key throws and keeps the values set before
					// it.
					try {
						String detailUrl = activityRef.get().buildDetailUrl(newMediaId);
						String apiResponse = activityRef.get().downloadDetail(detailUrl);
						HashMap<String, Object> apiResult = null;
						apiResult = (ParsedMap) jsonParser.parse(apiResponse);

						if (apiResult != null) {
							// Store season overview for UI thread
							seasonStory = apiResult.get("descr").toString();
							director = apiResult.get("director").toString();
							actor = apiResult.get("actor").toString();
							star = apiResult.get("star").toString();

							// Parse genre (may be comma-separated)
							String genreText = apiResult.get("genre").toString();
							// Same split as in DetailLoadTask, without trimming, so "Drama, War"
							// gives genre2 " War".
							String[] genreArr = genreText.split(",");
							for (int idx=0; idx<genreArr.length && idx<3; idx++) {
								if (idx==0) genre1 = genreArr[idx];
								else if (idx==1) genre2 = genreArr[idx];
								else if (idx==2) genre3 = genreArr[idx];
							}
						}
					} catch (Exception e) {
						// Metadata refresh failed - ignore (fallback to existing metadata)
					}
				}
				

			} catch (Exception e) {

			}
			// A list that could not be read or stored leaves the table empty, so onPostExecute
			// does not list the previous series' episodes as this one's.
			if (!stored)
				activityRef.get().authManager.writeDb.execSQL("DELETE FROM episode");

			// The empty list is only a completion signal.
			return tmpEpisodes;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread inside executeOnExecutor, before the background work, so the
			// lists are empty while the download runs.
			seasonStory = "";
			seasons.clear();
			seasonAdapter.notifyDataSetChanged();

			episodes.clear();
			episodeAdapter.notifyDataSetChanged();
			
			seasonList.clearChoices();
			episodeList.clearChoices();
			seasonList.setSelectedPos(0);
			episodeList.setSelectedPos(0);
			loading = true;
		}

		/**
		 * A matching index checks and selects that season row. With no match and no pending
		 * episode name, focus goes to the season list instead.
		 */
		private void restoreSeasonSelection(int idx) {
			if (idx >= 0) {
				if (idx >= 0) {
					seasonList.setItemChecked(idx, true);
					seasonList.setSelection(idx);
					seasonList.setSelectedPos(idx);
				}
			} else if (pendingEpisodeName.equals("")) {
				seasonList.requestFocus();
			}
		}

		@Override
		protected void onPostExecute(ArrayList<EpisodeItem> result)
		{


			/*
			////////////////////////
			// Select Season
			////////////////////////
			 */
			Cursor csquery = activityRef.get().authManager.readDb.rawQuery("select distinct(season) from episode order by season asc", null);
			// On an empty table moveToFirst fails and getCount is 0, so the loop does not run and
			// seasons stays empty.
			csquery.moveToFirst();

			// Seasons come back sorted, so with rows in seasons 0, 1 and 2 and pendingSeason 2,
			// seasonIdx becomes 2.
			int seasonIdx = -1;
			for(int i=0;i<csquery.getCount();i++)
			{
				int season = csquery.getInt(0);

				seasons.add(new SeasonItem(season));
				if(season==pendingSeason)
					seasonIdx = i;

				csquery.moveToNext();
			}
			csquery.close();

			// Notify data set changed
			seasonAdapter.notifyDataSetChanged();

			final int idxPost = seasonIdx;
			// Posted so that the selection runs after the adapter change above has been handled.
			seasonList.post(() -> restoreSeasonSelection(idxPost));

			// Consumed here, so later loads do not select this season again unless showAtEpisode
			// or openSeries sets it.
			pendingSeason = -1;
			// The task may finish after the dialog is dismissed, and then the views are not
			// touched.
			if (EpisodeDialog.this.isShowing()) {
				((TextView) findViewById(R.id.genre)).setText(genre);
				findViewById(R.id.genre).setVisibility(View.VISIBLE);
				findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);

				// Update Story with season overview if available
				TextView infoStory = (TextView) findViewById(R.id.infoStory);
				// The first episode's overview, when present, replaces the series story set
				// earlier.
				if (!seasonStory.equals("")) {
					infoStory.setText(seasonStory);
				}

				// no story
				if (story.equals("") && seasonStory.equals("")) {
					// Shown only when neither the series nor the first episode supplied a text.
					infoStory.setText(activityRef.get().getString(R.string.nostory));
				}

				// Update extended metadata
				if (!star.equals("") && !star.equals("0")) {
					findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
					TextView txtStar = (TextView) findViewById(R.id.tvStar);
					txtStar.setText(star);
				}
				else {
					findViewById(R.id.layoutStar).setVisibility(View.GONE);
				}

				if (!release.equals("")) {
					findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
					TextView txtRelease = (TextView) findViewById(R.id.tvRelease);
					txtRelease.setText(release);
				}
				else {
					findViewById(R.id.layoutRelease).setVisibility(View.GONE);
				}

				if (!genres.equals("")) {
					findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
					TextView txtGenre = (TextView) findViewById(R.id.tvGenre);
					txtGenre.setText(genres);
				}
				else {
					findViewById(R.id.layoutGenre).setVisibility(View.GONE);
				}

				if (!director.equals("")) {
					TextView txtDir = (TextView) findViewById(R.id.tvDirector);
					txtDir.setText(director);
					findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.layoutDirector).setVisibility(View.GONE);
				}

				if (!actor.equals("")) {
					TextView txtActor = (TextView) findViewById(R.id.tvActor);
					txtActor.setText(actor);
					findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.layoutActor).setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Runs instead of onPostExecute, so a cancelled load adds no seasons; it only refreshes
		 * the episode list and scrolls it to the top.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clean up if task was cancelled
			if (episodeAdapter != null) {
				episodeAdapter.notifyDataSetChanged();
				episodeList.setSelection(0);
			}
		}

	}

	/**
	 * Fetches series metadata for mediaId into the shared fields, then pushes it to the activity
	 * and, while the dialog is showing, repaints the info rows.
	 */
	class DetailLoadTask extends AsyncTask<String, Void, String> {

		private boolean withActivityUpdate = true;
		private boolean episodeAsync = false;

		@Override
		protected String doInBackground(String... params) {
			// openSeries passes true, so the activity receives the metadata through updateDetails.
			withActivityUpdate = params[1].equals("yes");
			episodeAsync = false;

			// Initialize metadata fields
			story = "";
			// Cleared before the request, so a failed fetch leaves empty fields instead of the
			// previous series' values.
			director = "";
			actor = "";
			genre1 = "";
			genre2 = "";
			genre3 = "";
			genres = "";
			sdUrl = "";
			star = "";
			release = "";

			try {
				// 1. Get series metadata
				String detailUrl = activityRef.get().buildDetailUrl(mediaId);
				String apiResponse = activityRef.get().downloadDetail(detailUrl);

				if (apiResponse != null && !apiResponse.equals("")) {
					jsonParser.reset();
					HashMap<String, Object> apiResult = null;

					apiResult = (ParsedMap) jsonParser.parse(apiResponse);


					// A missing key makes toString throw. The catch below keeps the fields set
					// before it and leaves the rest empty.
					if (apiResult != null) {
						// Store metadata for UI thread to read later
						story = apiResult.get("descr").toString();
						director = apiResult.get("director").toString();
						actor = apiResult.get("actor").toString();
						star = apiResult.get("star").toString();
						release = apiResult.get("release").toString();
						genres = apiResult.get("genre").toString();  // Store full genre string

						// Parse genre (may be comma-separated)
						String[] genreArr = genres.split(",");
						for (int i=0; i<genreArr.length && i<3; i++) {
							if (i==0) genre1 = genreArr[i];
							else if (i==1) genre2 = genreArr[i];
							else if (i==2) genre3 = genreArr[i];
						}

						// 2. Look up the SD url by movieId
						if (episodeAsync) {
							if (withActivityUpdate) {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
								});
							}

							// Get imdbId from metadata
							String imdbId = apiResult.get("imdb_id").toString();

							if (!imdbId.equals("")) {
								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
								});

								// Build API URL - search by movieId directly
								String apiUrl = AuthManager.movieIdApiUrl + imdbId;
								URL url = new URL(apiUrl);
								HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
								urlConnection.setReadTimeout(5000);
								urlConnection.setConnectTimeout(5000);
								urlConnection.setRequestProperty("User-Agent", AuthManager.getUserAgent());
								urlConnection.setRequestProperty("Accept", "application/json");

								// Check response code and read response
								if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
									InputStream in = new BufferedInputStream(urlConnection.getInputStream());

									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									byte[] buffer = new byte[512 * 1024];
									int len;
									while ((len = in.read(buffer)) != -1) {
										baos.write(buffer, 0, len);
									}
									in.close();

									String responseString = baos.toString();
									HashMap<String, Object> result = null;
									result = (ParsedMap) jsonParser.parse(responseString);

									// Only update SD Url if movieId matches
									if (result.get("movieId") != null && result.get("movieId").toString().equals(imdbId)) {
										if (result.get("SD") != null) {
											sdUrl = result.get("SD").toString();
										} else if (result.get("480p") != null) {
											sdUrl = result.get("480p").toString();
										}
									}
								}
								urlConnection.disconnect();

								activityRef.get().runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
								});
							}
						}
					}
				}
			} catch (Exception e) {

			}
			
			return null;
		}

		/**
		 * Nothing to prepare; the dialog's lists are owned by EpisodeLoadTask.
		 */
		@Override
		protected void onPreExecute()
		{
			// Episode loading is handled by EpisodeLoadTask
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Update MainActivity with metadata
			if (withActivityUpdate) {
				// Passes the values even when the fetch failed, in which case all fields except
				// mediaId are empty.
				activityRef.get().updateDetails(mediaId, story, director, actor, genre1, genre2, genre3, sdUrl, star);
			}

			// Only update the UI if EpisodeDialog is still showing
			if (EpisodeDialog.this.isShowing()) {
				TextView infoStory = (TextView) findViewById(R.id.infoStory);
				// With an empty story none of the rows are refreshed here; the show listener and
				// EpisodeLoadTask.onPostExecute paint them instead.
				if (!"".equals(story)) {
					infoStory.setText(story);
					findViewById(R.id.layoutStory).setVisibility(View.VISIBLE);

					if (!star.equals("") && !star.equals("0")) {
						findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
						TextView txtStar = (TextView) findViewById(R.id.tvStar);
						txtStar.setText(star);
					} else {
						findViewById(R.id.layoutStar).setVisibility(View.GONE);
					}

					if (!release.equals("")) {
						findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
						TextView txtRelease = (TextView) findViewById(R.id.tvRelease);
						txtRelease.setText(release);
					} else {
						findViewById(R.id.layoutRelease).setVisibility(View.GONE);
					}

					if (!genres.equals("")) {
						findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
						TextView txtGenre = (TextView) findViewById(R.id.tvGenre);
						txtGenre.setText(genres);
					} else {
						findViewById(R.id.layoutGenre).setVisibility(View.GONE);
					}

					if (!director.equals("")) {
						TextView txtDir = (TextView) findViewById(R.id.tvDirector);
						txtDir.setText(director);
						findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.layoutDirector).setVisibility(View.GONE);
					}

					if (!actor.equals("")) {
						TextView txtActor = (TextView) findViewById(R.id.tvActor);
						txtActor.setText(actor);
						findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.layoutActor).setVisibility(View.GONE);
					}
				}

			}
		}

		/**
		 * Being cancelled skips onPostExecute, so the activity is not updated and the views stay
		 * as they are.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
