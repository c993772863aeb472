/*
 * Shows details for one VOD title. startLoad stores the title's fields and runs InfoLoadTask on a
 * one-thread executor; the task fetches metadata JSON and fills the dialog if it is open. onCreate
 * binds five source rows, each with a play button and a download icon, and installs
 * InfoDialogShowListener, which rebuilds the rows and metadata every time the dialog is shown. The
 * favourite row toggles a favmovie record in the main activity's database. Metadata fields are
 * written on the background thread and read on the UI thread.
 */
package com.valvibex.vodauth;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valvibex.iptvauth.R;

import app.media.PopupAdapter;
import json.JsonParser;
import json.ParsedList;
import json.ParsedMap;
import model.PopupItem;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VodInfoDialog extends Dialog
{
	Context context;
	MainActivity mainActivity;
	String movieId;
	String movieName;
	String url;
	String url2;
	String urlMapKey;
	String subtitles;
	boolean resume;
	String genre;
	String altName;

	Button[] playButtons;
	ImageButton[] downloadButtons;

	ListPopupWindow optionsPopup;
	/**
	 * buttonIds, layerIds and downIconIds are parallel arrays: index i names the play button, row
	 * container and download icon of row i, so all three must keep the same length and order.
	 */
	int[] buttonIds = {
			R.id.btn0,
			R.id.btn1,
			R.id.btn2,
			R.id.btn3,
			R.id.btn4,
	};
	int[] layerIds = {
			R.id.layerBtn0,
			R.id.layerBtn1,
			R.id.layerBtn2,
			R.id.layerBtn3,
			R.id.layerBtn4,
	};
	int[] downIconIds = {
			R.id.ivbtn0Down,
			R.id.ivbtn1Down,
			R.id.ivbtn2Down,
			R.id.ivbtn3Down,
			R.id.ivbtn4Down,
	};
	/**
	 * These start as empty strings so the show listener's equals checks work before any load;
	 * InfoLoadTask resets them to "" each time it starts.
	 */
	String description = "";
	String director = "";
	String actor = "";
	String starRating = "";
	String releaseDate = "";
	String firstGenre;
	String secondGenre;
	String thirdGenre;
	String genres = "";
	String unusedInfo;
	ImageView poster;
	LinearLayout favLayout;
	TextView titleView;
	TextView storyView;
	/**
	 * startLoad replaces this on each load; the initial instance is only ever cancelled, which
	 * gives the first synchronized cancel a non-null lock.
	 */
	private InfoLoadTask infoTask = new InfoLoadTask();
	/**
	 * One thread and a one-slot queue, so at most one load runs and one waits. A further
	 * submission while both are taken is rejected by the default abort policy, which is why
	 * startLoad purges cancelled tasks first.
	 */
	private ThreadPoolExecutor executor;

	boolean isFavorite = false;
	boolean isAdult = false;
	ParsedList items;

	public VodInfoDialog(Context context)
	{
		super(context, R.style.MyDialog);
		this.context = context;
		mainActivity = (MainActivity)context;

		// set up thread pool for background task...
		executor = new ThreadPoolExecutor(1,		// core thread pool size
                1,									// maximum thread pool size
                10,									// keep-alive time for idle threads
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), // use an array-backed queue with set size
                new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r);
						// set priority to default priority
						t.setPriority(Thread.NORM_PRIORITY);
						return t;
					}
				}
        );
		// The idle thread ends after the keep-alive, so a discarded dialog leaves none behind.
		executor.allowCoreThreadTimeOut(true);
		jsonParser = new JsonParser();
	}

	JsonParser jsonParser;

	/**
	 * Stores the title and starts its metadata load, then sets isAdult from the movieId prefix; it
	 * does not itself display the dialog. Example: "xxx42" marks the title adult, while "42"
	 * clears the flag.
	 */
	public void show(String movieId, String name, String url, String url2, String srt, boolean resume, String genre, String altName, String thumb, String urlMapKey)
	{
		startLoad(movieId, name, url, url2, srt, resume, genre, altName, thumb, urlMapKey, true);

		isAdult = false;
		if(movieId.startsWith("xxx"))
			isAdult = true;
	}

	/**
	 * Each call cancels the previous task (interrupting it if it is running) and purges it from
	 * the queue. It then submits a new task with the movieId and "yes" or "no" for autoPlay. Being
	 * synchronized, two calls cannot interleave this swap.
	 */
	synchronized void startLoad(String movieId, String name, String url, String url2, String srt, boolean resume, String genre, String altName, String thumb, String urlMapKey, boolean autoPlay)
	{
		this.movieId = movieId;
		movieName = name;
		this.url = url;
		this.url2 = url2;
		subtitles = srt;
		this.resume = resume;
		this.genre = genre;
		this.altName = altName;
		this.urlMapKey = urlMapKey;

		synchronized (infoTask) {
			infoTask.cancel(true);
		}

		// drop cancelled tasks from the queue...
		executor.purge();

		//execute the task
		infoTask =  new InfoLoadTask();
		infoTask.executeOnExecutor(executor, new String[] {movieId, (autoPlay) ? "yes" : "no"});
	}
	/**
	 * Forces isAdult on after show(), which otherwise sets it only from the "xxx" prefix. Adult
	 * titles skip the PIN, use the adult poster directory and store favourites with pg 1.
	 */
	public void markAdult()
	{
		isAdult=true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_dialog_info);

		// The arrays are sized from the id tables, so adding a row means adding ids to all three
		// tables.
		playButtons = new Button[buttonIds.length];
		downloadButtons = new ImageButton[downIconIds.length];


		optionsPopup = new ListPopupWindow(context);

		ArrayList<PopupItem> items = new ArrayList<>();
		items.add(new PopupItem(R.drawable.icon_play, context.getString(R.string.play)));
		items.add(new PopupItem(R.drawable.icon_resume, context.getString(R.string.play_from)));
		PopupAdapter adapter = new PopupAdapter(mainActivity, items);

		optionsPopup.setAdapter(adapter);
		optionsPopup.setModal(true);
		optionsPopup.setListSelector(ContextCompat.getDrawable(context, R.color.white));

		for(int i = 0; i < buttonIds.length; i++)
		{
			playButtons[i] = findViewById(buttonIds[i]);
			downloadButtons[i] = findViewById(downIconIds[i]);
		}

		poster = findViewById(R.id.infoPoster);
		titleView = findViewById(R.id.infoTitle);
		storyView = findViewById(R.id.infoStory);

		// Installed once, the show listener runs on every show, so rows and favourite state are
		// rebuilt each time the dialog opens.
		this.setOnShowListener(new InfoDialogShowListener(this));

		findViewById(R.id.infoStory).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.color.transparent);
			}
		});

		favLayout = findViewById(R.id.layoutFav);
		favLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});

		favLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// favoritesChanged is set on every click, even when the database statement then
				// fails.
				mainActivity.favoritesChanged = true;

				// The state flips only once its statement has run, so the heart shows what the
				// table holds.
				if (isFavorite) {
					try {
						mainActivity.dbHelper.writableDb.execSQL("delete from favmovie where mid=" + DatabaseUtils.sqlEscapeString(movieId));
						isFavorite = false;
					} catch (Exception e) {
					}
				} else {
					try {
						String id = DatabaseUtils.sqlEscapeString(movieId);
						String gen = DatabaseUtils.sqlEscapeString(genre);
						String nm = DatabaseUtils.sqlEscapeString(movieName);
						String u = DatabaseUtils.sqlEscapeString(url);
						String u2 = DatabaseUtils.sqlEscapeString(url2);
						String umap = DatabaseUtils.sqlEscapeString(urlMapKey);
						String s = DatabaseUtils.sqlEscapeString(subtitles);
						// pg is 1 when the title is adult or resumed, else 0; every string value
						// is escaped as an SQL literal, and the row is stored with isNew 0.
						int pg = 0;
						if (isAdult || resume)
							pg = 1;

						mainActivity.dbHelper.writableDb.execSQL("insert or replace into favmovie(mid,genre,name, url,url2, pg, srt, urlmap,isNew) " + "values(" + id + "," + gen + "," + nm + "," + u + "," + u2 + "," + pg + "," + s + "," + umap + ",0)");
						isFavorite = true;
					} catch (Exception e) {
					}
				}

				((ImageView) findViewById(R.id.ivFav)).setImageResource(isFavorite ? R.drawable.icon_vod_fav3_s : R.drawable.icon_vod_fav3_n);
			}
		});
	}

	/**
	 * Loads the title's metadata off the UI thread. doInBackground writes the dialog's fields, and
	 * onPostExecute copies them into the views if the dialog is open.
	 */
	class InfoLoadTask extends AsyncTask<String, Void, String>
	{
		boolean autoPlay = true;
		@Override
		protected String doInBackground(String... params)
		{
			// Clearing first means a failed or empty download shows no blocks rather than the
			// previous title's values.
			description = "";
			director = "";
			actor = "";
			starRating = "";
			firstGenre = "";
			secondGenre = "";
			thirdGenre = "";
			unusedInfo = "";
			releaseDate = "";
			genres = "";

			String mid = params[0];
			// autoPlay comes from the second parameter; only the exact string "yes" turns it on.
			autoPlay = params[1].equals("yes");

			try
			{
				String url = mainActivity.getInfoUrl(mid);
				String infoJson = mainActivity.downloadString(url);
				// An empty response returns early; onPostExecute still runs and hides every block.
				if(infoJson.equals(""))
					return null;

				// Any exception below ends parsing; fields already set keep their values.
				// The parser is shared with the show listener on the UI thread; each parse keeps its own state.
				ParsedMap result = (ParsedMap) jsonParser.parse(infoJson);
				if (result != null)
				{
					description = result.get("descr").toString();
					director = result.get("director").toString();
					actor = result.get("actor").toString();
					starRating = result.get("star").toString();
					releaseDate = result.get("release").toString();
					genres = result.get("genre").toString();

					// Splits on commas into at most three genre slots. For example, "Drama,Comedy"
					// gives Drama and Comedy with the third slot left "", and a fourth name is
					// dropped.
					String[] genArr = genres.split(",");

					for(int i = 0; i < genArr.length; i++)
					{
						if (i == 0)
							firstGenre = genArr[i];
						else if (i == 1)
							secondGenre = genArr[i];
						else if (i == 2)
							thirdGenre = genArr[i];

						if (i > 2)
							break;
					}
				}
			}
			catch (Exception e)
			{
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// updateMovieInfo runs only for loads started with autoPlay, whether or not the dialog
			// is showing.
			if(autoPlay)
				mainActivity.updateMovieInfo(movieId, description, director, actor, firstGenre, secondGenre, thirdGenre, unusedInfo, starRating);

			// Views are touched only while the dialog is showing; otherwise the show listener
			// applies the same fields when the dialog next opens.
			if(isShowing())
			{
				if (!"".equals(description))
				{
					storyView.setText(description);
					findViewById(R.id.scrollStory).setVisibility(View.VISIBLE);
				} else
				{
					findViewById(R.id.scrollStory).setVisibility(View.INVISIBLE);
				}

				if (starRating.equals("") || starRating.equals("0"))
				{
					findViewById(R.id.layoutStar).setVisibility(View.GONE);
				} else
				{
					findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvStar)).setText(starRating);
				}

				if (releaseDate.equals(""))
				{
					findViewById(R.id.layoutRelease).setVisibility(View.GONE);
				} else
				{
					findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvRelease)).setText(releaseDate);
				}

				if (genres.equals(""))
				{
					findViewById(R.id.layoutGenre).setVisibility(View.GONE);
				} else
				{
					findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvGenre)).setText(genres);
				}

				if (!director.equals(""))
				{
					((TextView) findViewById(R.id.tvDirector)).setText(director);
					findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
				} else
				{
					findViewById(R.id.layoutDirector).setVisibility(View.GONE);
				}

				if (!actor.equals(""))
				{
					((TextView) findViewById(R.id.tvActor)).setText(actor);
					findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
				} else
				{
					findViewById(R.id.layoutActor).setVisibility(View.GONE);
				}

				// Hides the progress indicator that onPreExecute showed, once the views are
				// filled.
				findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if(isShowing())
				findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute()
		{
			if(isShowing())
				findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
		}
	}
}
