/*
 * Shows a dialog with a grid of media items loaded from an XML feed, plus an optional side list of
 * categories whose click reloads the grid from that category's URL. The caller sets title and url
 * with setTitleAndUrl or showWithTitle before showing. The show listener resets the dialog state,
 * registers a one-shot layout listener that sizes the grid columns, and starts a SeriesLoadTask on
 * a single-thread executor. The task parses the feed in the background into its own lists. Its
 * onPostExecute copies them into items, which the VodAdapter displays, and on the first load after
 * each show into categories; dismissing cancels the load and empties the grid.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.CategoryAdapter;

import com.valvibex.iptvauth.R;
import com.valvibex.vodauth.MainActivity;
import com.valvibex.vodauth.VodAdapter;
import com.valvibex.vodauth.widget.MyListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import model.Category;
import model.ItemResult;
import model.MediaItem2;

public class SeriesMoreDialog extends Dialog {
	/**
	 * Held weakly and dereferenced with get() at each use, so the activity must still exist while
	 * the dialog builds its views and loads.
	 */
	private WeakReference<MainActivity> activityRef;
	/**
	 * The same list object is handed to VodAdapter, so it is only changed on the UI thread, in
	 * onPostExecute and onDismiss, each followed by a notify call.
	 */
	ArrayList<MediaItem2> items = new ArrayList<MediaItem2>();
	/**
	 * Starts at 6 and is replaced by layoutListener from the measured width. The scroll listener
	 * also divides by it to turn positions into grid rows.
	 */
	private int spanCount = 6;
	VodAdapter adapter;
	GridLayoutManager layoutManager;
	RecyclerView seriesList;
	MyListView letterList;
	/**
	 * The newest load; onCancelled compares itself against this field to decide whether the
	 * spinner belongs to it.
	 */
	SeriesLoadTask loadTask;
	TextView titleView;
	TextView pageView;
	private ThreadPoolExecutor executor;
	/**
	 * Read once at the start of each load; category clicks overwrite it before starting a new
	 * load.
	 */
	String url;
	String title;
	/**
	 * Shared with the CategoryAdapter; cleared on each show and refilled only by the first
	 * completed load.
	 */
	ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Reset to false on every show, so only the first load after a show fills the category list.
	 */
	boolean loaded = false;
	
	public SeriesMoreDialog(MainActivity act) {
		super(act, R.style.MyDialog);
		this.activityRef = new WeakReference<MainActivity>(act);
	}
	
	public void setTitleAndUrl(String title, String url){
		this.title = title;
		this.url = url;
	}
	
	public void showWithTitle(String title){
		this.title = title;
		super.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_dialog_series_more);
		
		titleView = findViewById(R.id.title);
		pageView = findViewById(R.id.tvPage);

		// The scroll listener reads this field when it fires, so it uses the instance created
		// later and attached to the grid, not this one.
		layoutManager = new GridLayoutManager(activityRef.get(), spanCount, RecyclerView.VERTICAL, false);
		seriesList = findViewById(R.id.series);
		adapter = new VodAdapter(activityRef.get(), items, false, 1, false);
		adapter.disableKeyHandling();
		adapter.setScrollListener(new VodAdapter.ScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Pages are grid rows. Example: 20 items with 6 columns gives ceil(20/6) = 4;
				// first visible position 13 gives 13/6 = 2, plus 1, so the label reads "3 / 4".
				double itemCount = recyclerView.getAdapter().getItemCount();
				double dSpan = spanCount;
				int countPage = (int)Math.ceil(itemCount / dSpan);

				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				// -1 means no item is laid out, e.g. an empty grid, and the label is left
				// unchanged.
				if(firstVisibleItem == -1){ return; }
				else{
					int currentPage = (int) ((double) firstVisibleItem / (double) spanCount) + 1;

					pageView.setText(currentPage + " / " + countPage);
				}
			}
		});

		seriesList.setAdapter(adapter);
		layoutManager = new GridLayoutManager(activityRef.get(), spanCount, RecyclerView.VERTICAL, false);
		seriesList.setLayoutManager(layoutManager);
		seriesList.setHasFixedSize(true);

		letterList = findViewById(R.id.listviewLetter);
		CategoryAdapter letterAdapter = new CategoryAdapter(activityRef.get(), categories);
		letterList.setAdapter(letterAdapter);
		letterList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				letterList.setSelectedPos(position);
				letterList.setSelectedView(view);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		letterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The clicked position indexes categories directly, since the letter list adapter
				// is built on that same list.
				Category category = categories.get(position);
				url = category.getUrl();
				// The executor queue holds one task, so the old load is cancelled and purge drops
				// cancelled tasks still waiting in the queue. Otherwise a new submission could
				// find the slot full and be rejected by the default abort policy.
				if(loadTask != null){ loadTask.cancel(true); }
				executor.purge();

				loadTask = new SeriesLoadTask();

				// The string parameter is ignored; the task reads the url field instead.
				loadTask.executeOnExecutor(executor, "");
			}
		});

		// One core and one maximum thread with a one-slot queue: at most one load runs and one
		// waits.
		executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(Thread.NORM_PRIORITY);

				return thread;
			}
		});
		// The idle thread ends after the keep-alive, so a discarded dialog leaves none behind.
		executor.allowCoreThreadTimeOut(true);
		
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Hiding the letter list and clearing categories here means a reopened dialog
				// shows no stale categories until its first load refills them.
				titleView.setText(title);
				pageView.setText("");
				letterList.setVisibility(View.GONE);
				categories.clear();
				letterList.setSelectedPos(0);
				letterList.setSelectedView(null);
				loaded = false;
				// Added on every show; the listener removes itself after its first call, so it
				// runs once per show.
				findViewById(R.id.layoutContent).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

				if(loadTask != null){ loadTask.cancel(true); }
				executor.purge();

				loadTask = new SeriesLoadTask();

				loadTask.executeOnExecutor(executor, "");
			}
		});
		
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancelling here keeps a late onPostExecute from filling the grid of a dismissed
				// dialog's next showing with old results.
				if(loadTask != null){ loadTask.cancel(true); }
				executor.purge();
				
				items.clear();
				adapter.notifyDataSetChanged();
				// Removing a listener from an observer that is no longer alive throws
				// IllegalStateException, hence the check.
				if(findViewById(R.id.layoutContent).getViewTreeObserver().isAlive()) {
					findViewById(R.id.layoutContent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				}
			}
		});
	}

	// Recomputes the grid column count from the measured content width once the layout is done
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Example: a width of 1200 px and a poster width of 180 px give 1200/180 = 6 columns.
			// A width narrower than one poster gives 0, and the current count is kept.
			final int width = findViewById(R.id.layoutContent).getMeasuredWidth();

			int desiredWidth = activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_width_big);

			int spanCount = width / desiredWidth;
			if(spanCount > 0){
				spanCount = width / activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_width_big);
				if(SeriesMoreDialog.this.spanCount != spanCount) {
					SeriesMoreDialog.this.spanCount = spanCount;
					layoutManager.setSpanCount(SeriesMoreDialog.this.spanCount);
					layoutManager.setSpanCount(SeriesMoreDialog.this.spanCount);
				}
			}

			// Removes itself, since the width is only needed after the first layout of each show.
			if (findViewById(R.id.layoutContent).getViewTreeObserver().isAlive()) {
				findViewById(R.id.layoutContent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		}
	};

	/**
	 * results and letters belong to this task: doInBackground fills them, and onPostExecute reads
	 * them afterwards on the UI thread. The return value carries no data.
	 */
	class SeriesLoadTask extends AsyncTask <String, Void, ArrayList<ItemResult>> {
		ArrayList<MediaItem2> results = new ArrayList<MediaItem2>();
		ArrayList<Category> letters = new ArrayList<Category>();

		@Override	protected void onPreExecute() {
			// The grid stays hidden until onPostExecute shows it again.
			findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
			findViewById(R.id.series).setVisibility(View.GONE);
		}

		@Override protected ArrayList<ItemResult> doInBackground(String... params) {
			// Copied once, so a category click during this load does not change which feed this
			// task parses.
			String uurl = url;

			try {
				// The two-letter language code picks a localized category name attribute further
				// down.
				String lang = Locale.getDefault().getLanguage();
				String text = activityRef.get().httpClient.get(uurl);
				Document doc = activityRef.get().parseXml(text);
				XPathFactory instanceOfXPathFactory = XPathFactory.newInstance();
				XPath instanceOfXPath = instanceOfXPathFactory.newXPath();

				// Every listed attribute must exist on each Item. A missing one makes getNodeValue
				// fail on null, and a non-numeric type makes parseInt throw. Either exception ends
				// parsing at the catch, but items already added to results are still shown,
				// because onPostExecute reads results rather than the return value.
				NodeList nl = (NodeList) instanceOfXPath.evaluate("//IPTV/Item", doc, XPathConstants.NODESET);
				for (int ii = 0; ii < nl.getLength(); ii++) {
					if (isCancelled()) { break; }

					Node node = nl.item(ii);
					//TODO: check exceptions here
					int type = Integer.parseInt(node.getAttributes().getNamedItem("type").getNodeValue());
					// Type 0 carries subtitle and urlmap. Types 1 and 2 carry url and a new flag
					// instead and pass name a second time. Any other type value is skipped.
					if (type == 0) {
						String file = node.getAttributes().getNamedItem("file").getNodeValue();
						String name = node.getAttributes().getNamedItem("name").getNodeValue();
						boolean lockBool = node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
						String subtitle = node.getAttributes().getNamedItem("subtitle").getNodeValue();
						String urlMap = node.getAttributes().getNamedItem("urlmap").getNodeValue();
						String imdb_avg = node.getAttributes().getNamedItem("imdb_average").getNodeValue();

						//extra values:
						String imdb_genre = node.getAttributes().getNamedItem("imdb_genre").getNodeValue();
						String imdb_director = node.getAttributes().getNamedItem("imdb_director").getNodeValue();
						String imdb_actor = node.getAttributes().getNamedItem("imdb_actor").getNodeValue();
						String imdb_release = node.getAttributes().getNamedItem("imdb_release").getNodeValue();

						// Up to three genres are kept without trimming. Example: "Drama,Crime"
						// gives genre1 "Drama", genre2 "Crime" and genre3 "".
						String[] imdb_genre_arr = imdb_genre.split(",");
						String genre1 = "";
						String genre2 = "";
						String genre3 = "";

						if (imdb_genre_arr.length > 0) {
							genre1 = imdb_genre_arr[0];
						}
						if (imdb_genre_arr.length > 1) {
							genre2 = imdb_genre_arr[1];
						}
						if (imdb_genre_arr.length > 2) {
							genre3 = imdb_genre_arr[2];
						}

						MediaItem2 item = new MediaItem2(0, file, name, lockBool, subtitle, urlMap, "", "", "", "", imdb_avg, 0, false);
						item.setImdbInfo("", imdb_avg, imdb_director, imdb_actor, genre1, genre2, genre3, imdb_release);
						results.add(item);
					}
					else if (type == 1) {
						String file = node.getAttributes().getNamedItem("file").getNodeValue();
						String name = node.getAttributes().getNamedItem("name").getNodeValue();
						boolean lockBool = node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
						String uurl2 = node.getAttributes().getNamedItem("url").getNodeValue();
						String imdb_avg = node.getAttributes().getNamedItem("imdb_average").getNodeValue();
						//extra values:
						String imdb_genre = node.getAttributes().getNamedItem("imdb_genre").getNodeValue();
						String imdb_director = node.getAttributes().getNamedItem("imdb_director").getNodeValue();
						String imdb_actor = node.getAttributes().getNamedItem("imdb_actor").getNodeValue();
						String imdb_release = node.getAttributes().getNamedItem("imdb_release").getNodeValue();
						boolean isNew = node.getAttributes().getNamedItem("new").getNodeValue().equals("1");
						String[] imdb_genre_arr = imdb_genre.split(",");
						String genre1 = "";
						String genre2 = "";
						String genre3 = "";

						if (imdb_genre_arr.length > 0) {
							genre1 = imdb_genre_arr[0];
						}
						if (imdb_genre_arr.length > 1) {
							genre2 = imdb_genre_arr[1];
						}
						if (imdb_genre_arr.length > 2) {
							genre3 = imdb_genre_arr[2];
						}

						MediaItem2 item = new MediaItem2(1, file, name, lockBool, "", "", name, uurl2, "", "", imdb_avg, 0, isNew);
						item.setImdbInfo("", imdb_avg, imdb_director, imdb_actor, genre1, genre2, genre3, imdb_release);
						results.add(item);
					}
					else if (type == 2) {
						String file = node.getAttributes().getNamedItem("file").getNodeValue();
						String name = node.getAttributes().getNamedItem("name").getNodeValue();
						boolean lockBool = node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
						String uurl2 = node.getAttributes().getNamedItem("url").getNodeValue();
						String imdb_avg = node.getAttributes().getNamedItem("imdb_average").getNodeValue();
						//extra values:
						String imdb_genre = node.getAttributes().getNamedItem("imdb_genre").getNodeValue();
						String imdb_director = node.getAttributes().getNamedItem("imdb_director").getNodeValue();
						String imdb_actor = node.getAttributes().getNamedItem("imdb_actor").getNodeValue();
						String imdb_release = node.getAttributes().getNamedItem("imdb_release").getNodeValue();
						boolean isNew = node.getAttributes().getNamedItem("new").getNodeValue().equals("1");
						String[] imdb_genre_arr = imdb_genre.split(",");
						String genre1 = "";
						String genre2 = "";
						String genre3 = "";

						if (imdb_genre_arr.length > 0) {
							genre1 = imdb_genre_arr[0];
						}
						if (imdb_genre_arr.length > 1) {
							genre2 = imdb_genre_arr[1];
						}
						if (imdb_genre_arr.length > 2) {
							genre3 = imdb_genre_arr[2];
						}

						MediaItem2 item = new MediaItem2(2, file, name, lockBool, "", "", name, uurl2, "", "", imdb_avg, 0, isNew);
						item.setImdbInfo("", imdb_avg, imdb_director, imdb_actor, genre1, genre2, genre3, imdb_release);
						results.add(item);
					}
				}//end for loop ii

				NodeList nl2 = (NodeList)instanceOfXPath.evaluate("//IPTV/ItemCategory", doc, XPathConstants.NODESET);
				for (int ii = 0; ii < nl2.getLength(); ii++) {
					if (isCancelled()) { break; }

					Node node = nl2.item(ii);
					String categoryName;
					// Example: with language "de" the attribute "namede" is tried first, then the
					// plain "name" attribute.
					Node nodeLang = node.getAttributes().getNamedItem("name" + lang);
					if(nodeLang != null){ categoryName = nodeLang.getNodeValue(); }
					else{ categoryName = node.getAttributes().getNamedItem("name").getNodeValue(); }

					String categoryUrl = node.getAttributes().getNamedItem("url").getNodeValue();
					Category category = new Category(categoryName, categoryUrl);
					// Collected here; onPostExecute puts them in the letter list on the first load
					// only.
					letters.add(category);
				}
			}
			catch (Exception ex) {
				// Both exits return null; the parsed data travels through the task's own lists.
				return null;
			}

			return null;
		}

		/**
		 * Only the spinner is hidden on cancel, and only by the newest load, whose spinner it is;
		 * the grid stays hidden until a later load completes.
		 */
		@Override	protected void onCancelled(ArrayList<ItemResult> result) {
			super.onCancelled();
			if (loadTask == this)
				findViewById(R.id.progress_circular).setVisibility(View.GONE);
		}

		@Override	protected void onPostExecute(ArrayList<ItemResult> result) {
			// Spinner and grid visibility are restored before the data changes, so the refreshed
			// grid is visible.
			findViewById(R.id.progress_circular).setVisibility(View.GONE);
			findViewById(R.id.series).setVisibility(View.VISIBLE);
			items.clear();
			if(!isCancelled()) {
				// resetSelection runs before notifyDataSetChanged, so the adapter's selection is
				// cleared before the new items bind.
				items.addAll(results);
				adapter.resetSelection();
				adapter.notifyDataSetChanged();
			}
			// The task's list is emptied once its items have been copied into items.
			results.clear();

			// Focus moves to the grid and it scrolls to the top, so every load starts at the first
			// row.
			seriesList.requestFocus();
			seriesList.scrollToPosition(0);

			// Later loads from category clicks leave the existing category list in place.
			if(!loaded){
				loaded = true;
				categories.addAll(letters);
				if(categories.size() > 0){
					((CategoryAdapter) letterList.getAdapter()).notifyDataSetChanged();
					letterList.setVisibility(View.VISIBLE);
					// Static mode is turned on only when the feed supplied categories, and off
					// when it did not.
					adapter.setStaticMode(true);
				}
				else{
					((CategoryAdapter) letterList.getAdapter()).notifyDataSetChanged();
					adapter.setStaticMode(false);
					letterList.setVisibility(View.GONE);
				}
			}

			super.onPostExecute(result);
		}
	}
}
