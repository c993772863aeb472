/*
 * Drives a TV-style row or grid of media posters, turning D-pad keys, clicks and focus changes
 * into one selected index that both highlights a poster and previews the item in the owning
 * activity. Key, focus and scroll listeners are installed on the RecyclerView when the adapter is
 * attached; key presses go through handleKey, which moves the selection with moveSelection or, on
 * Enter, opens a dialog or plays a channel. Each selection change restyles the old and new item
 * views through updatePosterState and then calls playItem, which hands the item to the activity's
 * dialogs, category browser or info panel. onBindViewHolder reapplies the same selected or
 * unselected styling, so recycled views match the current selectedIndex, hasFocus and wideMode
 * state. A held Enter or D-pad center key becomes a menu key after 500 ms instead of a normal
 * press.
 */
package com.valvibex.vodauth;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.AuthManager;
import com.valvibex.iptvauth.MyApplicationMain;
import com.valvibex.iptvauth.R;

import java.lang.ref.WeakReference;
import java.util.List;

import model.MediaItem2;

public class VodAdapter extends RecyclerView.Adapter<VodAdapter.VodViewHolder> {

    /**
     * Held weakly so the adapter does not keep the activity alive; playItem, the Enter branch of
     * handleKey, onViewRecycled and the click listener check for a cleared or destroyed activity
     * before using it.
     */
    private WeakReference<MainActivity> activityRef;
    private FocusListener focusListener;
    private ScrollListener scrollListener;
    private List<MediaItem2> items;
    /**
     * Index of the highlighted item, changed by moveSelection, selectPosition, the click listener
     * and the focus listener; it is -1 while the RecyclerView lacks focus, and onBindViewHolder
     * compares each bound position against it.
     */
    private int selectedIndex = 0;

    /**
     * Selection saved when focus leaves so it can be restored when focus returns; without edgeStop
     * it is reset to 0 on focus loss and on every unfocused bind, so the list then reopens at the
     * first item.
     */
    private int lastSelectedIndex = 0;

    /**
     * Mirrors the RecyclerView's own focus as reported by the focus listener; onBindViewHolder
     * highlights the selected position only while it is true.
     */
    boolean hasFocus = false;
    /**
     * In wide mode the selected card is stretched to the vod_item_width_stretch dimension and
     * shows its detail layers, and unselected cards go back to poster_width.
     */
    boolean wideMode = false;
    boolean showRank = false;
    /**
     * Returned for every position by getItemViewType and read by onCreateViewHolder: 0 inflates
     * the big layout, any other value the bigmore layout, and 1 also fills the genre label with
     * the item name in onBindViewHolder.
     */
    int viewType = 0;
    /**
     * When true (set through setStaticMode), a right press at a grid row's last column or on the
     * last item is not consumed, and focus changes keep the saved selection and scroll position
     * instead of returning to item 0.
     */
    boolean edgeStop = false;
    /**
     * Set by longPressRunnable when the 500 ms timer fires, so the following ACTION_UP skips
     * normal Enter handling; that ACTION_UP clears it again.
     */
    private boolean longPressHandled = false;

    /**
     * True from the first ACTION_DOWN of Enter or D-pad center until the timer fires or the key is
     * released; ACTION_UP calls handleKey only while it is still true.
     */
    private boolean longPressPending = false;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the adapter, and the long-press timer runs there.
     */
    private Handler handler = new Handler();

    // 롱프레스 시 메뉴 키 이벤트를 액티비티로 전달
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Only an ACTION_DOWN menu event is built and dispatched to the activity, with no
            // ACTION_UP after it; clearing longPressPending below is what makes the later release
            // skip handleKey.
            if (longPressPending) {
                longPressHandled = true;
                KeyEvent longPressEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.dispatchKeyEvent(longPressEvent);
                }
                longPressPending = false; // 롱프레스 플래그 정리
            }
        }
    };

    /**
     * While true, Enter and D-pad center are split into a short press handled on release and a
     * long press sent as a menu key; disableKeyHandling clears it, after which those keys are
     * handled on ACTION_DOWN like the rest, and nothing in this class sets it back.
     */
    private boolean keyEnabled = true;

    /**
     * Notified from the RecyclerView focus listener after the adapter has saved or restored its
     * selection.
     */
    public interface FocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    /**
     * Receives every scroll of the attached RecyclerView, after the adapter has restyled the
     * selected grid item.
     */
    public interface ScrollListener {
        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it are seen
     * here; fields a constructor does not take keep their defaults (wideMode and showRank false,
     * viewType 0).
     */
    public VodAdapter(MainActivity activity, List<MediaItem2> items) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    public VodAdapter(MainActivity activity, List<MediaItem2> items, boolean wideMode) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
        this.wideMode = wideMode;
    }

    public VodAdapter(MainActivity activity, List<MediaItem2> items, boolean wideMode, int viewType, boolean showRank) {
        this.activityRef = new WeakReference<>(activity);
        this.items = items;
        this.wideMode = wideMode;
        this.viewType = viewType;
        this.showRank = showRank;
    }

    /**
     * Previews the item at index: movies, series and anime are handed to the activity's dialogs,
     * category and "__MORE__" entries retarget the category browser, and movies, series, anime and
     * channels then update the info panel through showItemInfo. An out-of-range index, a null
     * item, an unknown type or a missing or destroyed activity returns with no effect.
     */
    private void playItem(int index) {
        MainActivity activity = activityRef.get();

        if (activity == null || activity.isDestroyed()) {
            return;
        }

        if (items == null || index < 0 || index >= items.size()) {
            return;
        }

        MediaItem2 item = items.get(index);
        if (item == null) {
            return;
        }

        // Defaults passed to showItemInfo; any field a branch does not read stays an empty string.
        String id = "";
        String name = "";
        String posterUrl = "";
        String icon = "";
        String director = "";
        String actor = "";
        String rating = "";
        String release = "";

        // "__MORE__" marks the placeholder tile that onBindViewHolder draws with the more
        // drawable; it points the category browser at the item's category and shows no info.
        if (TextUtils.equals(item.getId(), "__MORE__")) {
            activity.categoryBrowser.setTitleAndUrl(item.getCategory(), item.getCategoryId(-1));
            return;
        }

        if (item.isMovie()) {
            // The category id here comes from the activity's current categoryIndex rather than -1
            // as in the other branches, and the ninth argument is always an empty string.
            activity.movieDialog.show(
                    item.getId(),
                    item.getName(),
                    item.getUrl(),
                    item.getUrl2(),
                    item.getSubtitle(),
                    item.isLocked(),
                    item.getCategory(),
                    item.getCategoryId(activity.categoryIndex),
                    "",
                    item.getUrlMap()
            );

            id = item.getId();
            name = item.getName();
            posterUrl = item.getPosterUrl();
            icon = item.getIcon();
            director = item.getDirector();
            actor = item.getActor();
            rating = item.getRating();
            release = item.getRelease();

        } else if (item.isSeries()) {
            // Series items pass 1 as the first argument; the anime branch below makes the same
            // call with 2.
            activity.seriesDialog.openSeries(
                    1,
                    item.getId(),
                    item.getCategory(),
                    item.getCategoryId(-1),
                    item.getPosterUrl()
            );

            id = item.getId();
            name = item.getName();
            posterUrl = item.getPosterUrl();
            // Series and anime pass no icon, director, actor, rating or release, so those stay
            // empty strings.
            icon = "";

        } else if (item.isAnime()) {
            activity.seriesDialog.openSeries(
                    2,
                    item.getId(),
                    item.getCategory(),
                    item.getCategoryId(-1),
                    item.getPosterUrl()
            );

            id = item.getId();
            name = item.getName();
            posterUrl = item.getPosterUrl();
            icon = "";

        } else if (item.isSeriesCategory() || item.isAnimeCategory() || item.isMovieCategory()) {
            activity.categoryBrowser.setTitleAndUrl(item.getCategory(), item.getCategoryId(-1));
            return;

        } else if (item.isChannel()) {
            id = item.getId();
            name = item.getName();
            posterUrl = item.getPosterUrl();
            icon = item.getIcon();

        } else {
            return;
        }

        activity.showItemInfo(id, name, posterUrl, icon, director, actor, rating, release);
    }

    /**
     * Uppercases only the first character using the default locale, e.g. "drama" becomes "Drama";
     * null and "" come back unchanged.
     */
    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public void setFocusListener(FocusListener listener) {
        this.focusListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Nothing is rebound here; views already bound keep their old styling until the caller
     * notifies the adapter.
     */
    public void configure(boolean wideMode, int viewType, boolean showRank) {
        this.wideMode = wideMode;
        this.viewType = viewType;
        this.showRank = showRank;
    }


    /**
     * Moves the selection by direction (±1 for left and right, ±spanCount for up and down in a
     * grid), clamping to the first or last item instead of wrapping: with 10 items, index 8 and
     * direction 4, the target 12 becomes 9. It returns false only for an empty list; otherwise it
     * restyles, scrolls, previews through playItem and returns true even when the index did not
     * change.
     */
    public boolean moveSelection(RecyclerView.LayoutManager layoutManager, int direction) {
        if (items == null || items.isEmpty()) return false;

        int nextIndex = selectedIndex + direction;
        if (nextIndex < 0) nextIndex = 0;

        if (nextIndex >= getItemCount()) nextIndex = getItemCount() - 1;

        if (nextIndex < 0 || nextIndex >= getItemCount()) return false;

        // Positions outside the laid-out range give a null view, which updatePosterState ignores;
        // onBindViewHolder styles those items from selectedIndex when they scroll in.
        View oldView = layoutManager.findViewByPosition(selectedIndex);
        updatePosterState(oldView, false, false);

        selectedIndex = nextIndex;

        View newView = layoutManager.findViewByPosition(selectedIndex);
        updatePosterState(newView, true, false);

        int scrollToIndex = selectedIndex;

        if (direction > 0) {
            if (layoutManager instanceof GridLayoutManager) {
                // 그리드일 때는 selectedIndex를 스크롤 대상으로 한다
                scrollToIndex = selectedIndex;
            } else {
                scrollToIndex = selectedIndex + 1; // 옆으로 밀 때 다음 아이템까지 미리 보이게
            }
        } else {
            // Moving back keeps the previous item in view too, e.g. selecting index 3 scrolls to
            // 2; at index 0 there is no earlier item, so 0 is used.
            scrollToIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : selectedIndex;
        }

        // scrollToPosition only brings the target into view with the least scrolling; it does not
        // center it.
        layoutManager.scrollToPosition(scrollToIndex);
        playItem(selectedIndex);

        return true;
    }


    /**
     * Restyles an item view that is already laid out, without rebinding, which is why moves and
     * focus changes use it; a null view, meaning the item is not laid out, is ignored.
     */
    void updatePosterState(View itemView, boolean isSelected, boolean hasDescription) {
        if (itemView == null) return;

        if (isSelected) {
            if (wideMode) {
                int widePx = (int) activityRef.get().getResources().getDimension(R.dimen.vod_item_width_stretch);
                // The cast expects layout parameters created by the RecyclerView; setLayoutParams
                // requests a new layout pass at the changed width.
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.width = widePx;
                itemView.setLayoutParams(params);
            }

            if (wideMode) {
                itemView.findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);

                itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.VISIBLE);
                // Star and dub badges are hidden with INVISIBLE, which keeps their space in the
                // layout, while the rank is removed with GONE.
                itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.layoutDub).setVisibility(View.INVISIBLE);

                itemView.findViewById(R.id.rankText).setVisibility(View.GONE);
            }
            itemView.setBackground(ContextCompat.getDrawable(activityRef.get(), R.drawable.white_rectangle_selector));

        } else {
            if (wideMode) {
                int normalPx = (int) activityRef.get().getResources().getDimension(R.dimen.poster_width); // 원래 폭
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.width = normalPx;
                itemView.setLayoutParams(params);
            }

            itemView.findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.GONE);

            if (wideMode) {
                TextView starText = itemView.findViewById(R.id.tvStar);
                // The star badge returns only when the rating text is set, matching
                // onBindViewHolder, which leaves it INVISIBLE for an empty rating.
                if (starText != null && !TextUtils.isEmpty(starText.getText())) {
                    itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                }
                itemView.findViewById(R.id.layoutDub).setVisibility(View.VISIBLE);
            }

            itemView.setBackground(ContextCompat.getDrawable(activityRef.get(), R.drawable.bg_popupmenu));

            if (showRank) {
                itemView.findViewById(R.id.rankText).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The same styling as updatePosterState, driven from onBindViewHolder with a holder, so every
     * bind resets width, detail layers and badges that a recycled view may carry from its previous
     * position.
     */
    void updateHolderState(@NonNull VodViewHolder holder, boolean isSelected, boolean hasDescription) {
        if (holder == null) return;

        if (isSelected) {
            if (wideMode) {
                int widePx = (int) activityRef.get().getResources().getDimension(R.dimen.vod_item_width_stretch);
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                params.width = widePx;
                holder.itemView.setLayoutParams(params);
            }

            if (wideMode) {
                holder.itemView.findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);

                holder.itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                holder.itemView.findViewById(R.id.layoutDub).setVisibility(View.INVISIBLE);

                holder.itemView.findViewById(R.id.rankText).setVisibility(View.GONE);
            }
            if (holder.itemView != null) {
                holder.itemView.setBackground(ContextCompat.getDrawable(activityRef.get(), R.drawable.white_rectangle_selector));
            }

        } else {
            if (wideMode) {
                int normalPx = (int) activityRef.get().getResources().getDimension(R.dimen.poster_width); // 원래 폭
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                params.width = normalPx;
                holder.itemView.setLayoutParams(params);
            }

            holder.itemView.findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.layoutDetailBackground).setVisibility(View.GONE);
            if (showRank) {
                holder.itemView.findViewById(R.id.rankText).setVisibility(View.VISIBLE);
            }

            if (wideMode) {
                // Reads the text onBindViewHolder has just set, so in wide mode an empty rating
                // keeps the star badge hidden.
                if (!holder.starText.getText().toString().equals("")) {
                    holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                }
                holder.itemView.findViewById(R.id.layoutDub).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type; because RecyclerView pools holders by type,
        // changing viewType through configure makes it inflate new holders instead of reusing ones
        // of the old layout.
        return viewType;
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // setOnKeyListener and setOnFocusChangeListener replace any listener of that kind already
        // on the RecyclerView, while the scroll listener below is added alongside existing ones.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                // Enter and D-pad center wait for release while keyEnabled is true; every other
                // key, and these two once key handling is disabled, are handled on ACTION_DOWN.
                if (keyEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // 롱터치 이벤트 처리
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        // Only the first ACTION_DOWN arms the long press: key-repeat events of a
                        // held key post nothing more, so the menu key is sent once.
                        longPressPending = true;
                        // 500ms 후에 롱터치 실행
                        handler.postDelayed(longPressRunnable, 500);
                    }

                    // A press released within 500 ms finds the timer removed, longPressPending
                    // still true and longPressHandled false, so handleKey runs; after a 600 ms
                    // hold the runnable has already sent the menu key and cleared
                    // longPressPending, so the release only resets the flags and returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        handler.removeCallbacks(longPressRunnable);  // 롱터치 핸들러 제거

                        boolean consumed = false;
                        // 롱터치 중이 아닌 경우에만 handleKey 호출
                        if (longPressPending && !longPressHandled) {
                            consumed = handleKey(keyCode, layoutManager);
                        }

                        // 두 플래그 모두 정리
                        longPressPending = false;
                        longPressHandled = false;

                        return consumed;
                    }

                } else {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return handleKey(keyCode, layoutManager);
                    }
                }
                // The ACTION_DOWN of Enter or center also lands here, so the press itself is never
                // consumed even while the long-press timer is running.
                return false;
            }
        });

        // Without edgeStop, leaving at item 7 saves 7 and then resetSelection sets both indexes to
        // 0, so coming back scrolls to the top and selects item 0; with edgeStop the same return
        // reselects item 7 without scrolling.
        recyclerView.setOnFocusChangeListener((v, hasFocus) -> {
            this.hasFocus = hasFocus;

            if (!hasFocus) {
                lastSelectedIndex = selectedIndex; // 기존 selectedIndex 저장
                selectedIndex = -1;  // 기존 선택 해제

                // Uses the saved index because selectedIndex has just been set to -1.
                View oldView = recyclerView.getLayoutManager().findViewByPosition(lastSelectedIndex);
                updatePosterState(oldView, false, false);

                if (!edgeStop) {
                    resetSelection();
                }

            } else {

                if (!edgeStop) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }

                if (items != null && !items.isEmpty()) {
                    selectedIndex = lastSelectedIndex; // 이전 선택 위치 복원
                    // A saved index past the end, as when the list has shrunk while unfocused,
                    // falls back to 0.
                    if (selectedIndex < 0 || selectedIndex >= getItemCount()) {
                        selectedIndex = 0;
                    }
                    View newView = recyclerView.getLayoutManager().findViewByPosition(selectedIndex);
                    updatePosterState(newView, true, false);
                    // Regaining focus previews the restored item at once, as a move would.
                    playItem(selectedIndex);
                }
            }

            if (focusListener != null) {
                focusListener.onFocusChanged(hasFocus);
            }
        });

        // In a grid the selected item view is restyled after each scroll step, selected or not
        // according to whether the RecyclerView currently has focus.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                if (rv.getLayoutManager() instanceof GridLayoutManager) {
                    View scrolledView = rv.getLayoutManager().findViewByPosition(selectedIndex);
                    updatePosterState(scrolledView, rv.hasFocus(), false);
                }

                if (scrollListener != null) {
                    scrollListener.onScrolled(rv, dx, dy);
                }
            }
        });
    }

    public void disableKeyHandling() {
        keyEnabled = false;
    }


    /**
     * Returns -1 while the list does not have focus.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }


    /**
     * Returns true when the key was used, so the key listener consumes it; false lets the key
     * continue to default focus navigation, which is how focus leaves the list on up or down in a
     * single row or on right at a grid edge with edgeStop.
     */
    boolean handleKey(int keyCode, RecyclerView.LayoutManager layoutManager) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (layoutManager instanceof GridLayoutManager) {
                // With span 5 and index 9, column is 9 % 5 = 4, the last column, so with edgeStop
                // the right key is not consumed; without edgeStop index 9 moves to 10, the first
                // item of the next row.
                int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                int column = (selectedIndex) % spanCount;
                if (edgeStop) {
                    // 마지막 열이나 마지막 아이템이면 키를 처리하지 않는다
                    if (column == spanCount - 1 || selectedIndex == items.size() - 1) {
                        return false;
                    }
                }

            }
            moveSelection(layoutManager, 1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // At the first item, left gives focus to the activity's categorySpinner instead of
            // moving; in a grid, left at the start of a later row reaches the previous row's last
            // item, because moves are by index.
            if (selectedIndex == 0) {
                activityRef.get().categorySpinner.requestFocus();
            } else {
                moveSelection(layoutManager, -1);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (layoutManager instanceof GridLayoutManager) {
                // Moves by one row with clamping in moveSelection: with span 6, up from index 3
                // lands on 0, and down from the last row lands on the last item.
                moveSelection(layoutManager, ((GridLayoutManager) layoutManager).getSpanCount());
            } else {
                // In a single row, up and down are not consumed and pass on to the views around
                // the list.
                return false;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (layoutManager instanceof GridLayoutManager) {
                moveSelection(layoutManager, -((GridLayoutManager) layoutManager).getSpanCount());
            } else {
                return false;
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

            // 탭 하면 실행.
            if (items == null || items.isEmpty()) return true;

            // MainActivity 인스턴스 참조
            MainActivity activity = activityRef.get();
            // The Enter branch consumes the key even when it does nothing, so an empty list or a
            // missing activity still swallows it.
            if (activity == null || activity.isDestroyed()) return true;

            // This is the item playItem already passed to movieDialog.show or
            // seriesDialog.openSeries when it became selected, and the no-argument show() below
            // displays that dialog.
            MediaItem2 item = items.get(selectedIndex);
            if (item == null) return true;

            Dialog dialog;
            if (item.isMovie()) {
                dialog = activity.movieDialog; // VOD 대화문
            } else if (item.isSeries()) {
                // Episode entries open the series dialog at their season and name rather than
                // showing it in its current state.
                if (item.isEpisode()) {
                    activity.seriesDialog.showAtEpisode(item.getSeason(), item.getName());
                    return true;
                }
                dialog = activity.seriesDialog; // Series 대화문
            } else if (item.isSeriesCategory() || item.isAnimeCategory() || item.isMovieCategory()) {
                // Besides retargeting the category browser as playItem does, Enter also shows it
                // with the category as title.
                activity.categoryBrowser.setTitleAndUrl(item.getCategory(), item.getCategoryId(-1));
                activity.categoryBrowser.showWithTitle(item.getCategory());
                return true;
            } else if (item.isAnime()) {
                if (item.isEpisode()) {
                    activity.seriesDialog.showAtEpisode(item.getSeason(), item.getName());
                    return true;
                }
                dialog = activity.seriesDialog; // Series 대화문
            } else if (item.isChannel()) {
                MyApplicationMain.getIptvAuth();
                // Stores the channel id under "lastChId"; commit writes synchronously, so the id
                // is saved before setVodVisible and playLastChannel run.
                AuthManager.prefsEditor.putString("lastChId", item.getId());
                MyApplicationMain.getIptvAuth();
                AuthManager.prefsEditor.commit();
                activityRef.get().setVodVisible(false);
                activityRef.get().playLastChannel();
                return true;
            } else {
                // Items of any other type still consume the key.
                return true;
            }

            dialog.show();

            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull VodViewHolder holder, int position) {

        // A position past the end of the list binds nothing and leaves the view as its previous
        // binding left it.
        if (items == null || position >= items.size()) return;

        // The placeholder tile uses a bundled drawable and needs no Glide load.
        if (TextUtils.equals(items.get(position).getId(), "__MORE__")) {
            holder.poster.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), R.drawable.more));
        } else {
            // Posters load at low priority in RGB_565, 2 bytes per pixel instead of 4, skip the
            // memory cache so each bind decodes again from the disk cache, which keeps both source
            // and decoded data under DiskCacheStrategy.ALL, and show no_image on error.
            Priority priority = Priority.LOW;
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.no_image)
                    .dontTransform();

            RequestBuilder<Drawable> builder = Glide.with(activityRef.get())
                    .load(items.get(position).getPosterUrl())
                    .format(DecodeFormat.PREFER_RGB_565)
                    .centerInside()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(priority)
                    .dontAnimate()
                    .apply(options)
                    ;

            // into() replaces any request still pending on this ImageView, so a recycled holder
            // does not later receive its previous item's poster.
            builder.into(holder.poster);
        }

        // setClipToOutline exists only from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.poster.setClipToOutline(true);
        }

        // Items of type 5 keep their aspect ratio with FIT_CENTER; all others are stretched to the
        // view with FIT_XY.
        if (items.get(position).getType() != 5) {
            holder.poster.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            holder.poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        if (showRank) {
            if (holder.rankText != null) {
                // The rank is the 1-based position, so position 0 shows "1"; items of type 8 get
                // an empty rank.
                if (items.get(position).getType() != 8) {
                    holder.rankText.setText((position + 1) + "");
                } else {
                    holder.rankText.setText("");
                }
                holder.rankText.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.rankText != null) {
                holder.rankText.setText("");
                holder.rankText.setVisibility(View.GONE);
            }
        }

        // In wide mode each field sets both its shown and hidden state, so nothing is carried over
        // from a recycled holder's previous item.
        if (wideMode) {
            holder.title.setText(items.get(position).getName());
            holder.storyText.setText(items.get(position).getStory());

            holder.favIcon.setVisibility(View.GONE);

            if (items.get(position).isLocked()) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }

            if (items.get(position).isDubbed()) {
                holder.dubText.setVisibility(View.VISIBLE);
            } else {
                holder.dubText.setVisibility(View.GONE);
            }

            if (items.get(position).isSeries() || items.get(position).isAnime() ) {
                if(items.get(position).isNew()){
                    holder.newBadge.setVisibility(View.VISIBLE);

                    if(holder.newDetailText != null) holder.newDetailText.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);

                    if(holder.newDetailText != null) holder.newDetailText.setVisibility(View.GONE);
                }
            } else {
                holder.newBadge.setVisibility(View.GONE);

                if(holder.newDetailText != null) holder.newDetailText.setVisibility(View.GONE);
            }

            // These getters must return non-null strings, as equals is called on them; an empty
            // string means the field is absent and its view is hidden.
            if (!items.get(position).getRating().equals("")) {
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                holder.starText.setText(items.get(position).getRating());
                holder.detailStar.setText(items.get(position).getRating());
                holder.itemView.findViewById(R.id.detailLayoutStar).setVisibility(View.VISIBLE);
            } else {
                holder.starText.setText("");
                holder.detailStar.setText("");
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                holder.itemView.findViewById(R.id.detailLayoutStar).setVisibility(View.INVISIBLE);
            }

            if (!items.get(position).getDirector().equals("")) {
                holder.directorText.setText(items.get(position).getDirector());
            } else {
                holder.directorText.setText("");
            }

            if (!items.get(position).getActor().equals("")) {
                holder.actorText.setText(items.get(position).getActor());
            } else {
                holder.actorText.setText("");
            }

            if (!items.get(position).getGenre1().equals("")) {
                holder.genre1Text.setText(items.get(position).getGenre1());
                holder.genre1Text.setVisibility(View.VISIBLE);
            } else {
                holder.genre1Text.setVisibility(View.GONE);
            }

            if (!items.get(position).getGenre2().equals("")) {
                holder.genre2Text.setText(items.get(position).getGenre2());
                holder.genre2Text.setVisibility(View.VISIBLE);
            } else {
                holder.genre2Text.setVisibility(View.GONE);
            }

            if (!items.get(position).getGenre3().equals("")) {
                holder.genre3Text.setText(items.get(position).getGenre3());
                holder.genre3Text.setVisibility(View.VISIBLE);
            } else {
                holder.genre3Text.setVisibility(View.GONE);
            }

            if (!items.get(position).getRelease().equals("")) {
                holder.releaseText.setText(items.get(position).getRelease());
                holder.releaseText.setVisibility(View.VISIBLE);
            } else {
                holder.releaseText.setVisibility(View.GONE);
            }

            if(items.get(position).isEpisode()) {
                // An episode named "Episode 3" in category "Show" gets the detail title "Episode 3
                // / Show".
                holder.detailTitle.setText(items.get(position).getName() + " / " + items.get(position).getCategory());
            } else {
                holder.detailTitle.setText(items.get(position).getName());
            }

            // The first matching kind sets the label, so an item that is both movie and series
            // would be labelled as a movie.
            if (items.get(position).isMovie() || items.get(position).isMovieCategory()) {
                holder.detailCategory.setText(activityRef.get().getString(R.string.movhd));
            } else if (items.get(position).isSeries() || items.get(position).isSeriesCategory()) {
                holder.detailCategory.setText(activityRef.get().getString(R.string.series));
            } else if (items.get(position).isAnime() || items.get(position).isAnimeCategory()) {
                holder.detailCategory.setText(activityRef.get().getString(R.string.animes));
            } else {
                holder.detailCategory.setText(activityRef.get().getString(R.string.iptv));
            }
        } else {
            // The narrow layout fills only the star badge and the lock, dub and new markers; the
            // detail panel is not filled here.
            if (!items.get(position).getRating().equals("")) {
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                holder.starText.setText(items.get(position).getRating());
            } else {
                holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.INVISIBLE);
                holder.itemView.findViewById(R.id.detailLayoutStar).setVisibility(View.INVISIBLE);
            }

            if (items.get(position).isLocked()) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }

            if (items.get(position).isDubbed()) {
                holder.dubText.setVisibility(View.VISIBLE);
            } else {
                holder.dubText.setVisibility(View.GONE);
            }

            if (items.get(position).isSeries() || items.get(position).isAnime()) {
                if(items.get(position).isNew()){
                    holder.newBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                }
            } else {
                holder.newBadge.setVisibility(View.GONE);
            }
        }

        // Only the position equal to selectedIndex is marked selected and styled as such while the
        // list has focus; every other bound item is styled as unselected.
        if (hasFocus) {
            holder.itemView.setSelected(selectedIndex == position);
            if (selectedIndex == position) {
                updateHolderState(holder, true, !items.get(position).getRating().equals(""));
            } else {
                updateHolderState(holder, false, !items.get(position).getRating().equals(""));
            }
        } else {
            holder.itemView.setSelected(false);
            // Binding while unfocused resets the saved selection, so the restore on regaining
            // focus returns to 0, except with edgeStop, which restores the saved item.
            if (!edgeStop)
                lastSelectedIndex = 0;
            updateHolderState(holder, false, !items.get(position).getRating().equals(""));
        }

        // The resume bar uses the duration as maximum and the position as progress, so duration
        // 3600 with position 900 fills a quarter; a zero duration hides the bar.
        if (items.get(position).getDuration() != 0) {
            holder.progressBar.setMax(items.get(position).getDuration());
            holder.progressBar.setProgress(items.get(position).getPosition());
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.invalidate();
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        // In viewType 1 the genre label shows the item name with its first letter capitalized.
        if (viewType == 1) {
            ((TextView) holder.itemView.findViewById(R.id.genre)).setText(capitalize(items.get(position).getName()));
            ((TextView) holder.itemView.findViewById(R.id.genre)).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public VodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // Reads the field, which getItemViewType also returns, so the parameter holds the same
        // value.
        if (this.viewType == 0) {

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_vodvideo_dark_big, parent, false);
        } else {

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_vodvideo_dark_bigmore, parent, false);

        }

        return new VodViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull VodViewHolder holder) {
        super.onViewRecycled(holder);

        // Glide 이미지 뷰 및 타겟 초기화
        MainActivity activity = activityRef.get();

        if (activity == null || activity.isDestroyed()) {
            return;
        }

        if (holder.poster != null) {
            Glide.with(activity).clear(holder.poster);
        }
    }

    /**
     * Resets both indexes to 0 without restyling any view; the next bind or focus change applies
     * the new selection.
     */
    public void resetSelection() {
        selectedIndex = 0;
        lastSelectedIndex = 0;
    }

    /**
     * Selects a given position, ignoring out-of-range values, and scrolls one item past it where
     * possible: with 10 items, position 4 scrolls to 5 and position 9 stays at 9.
     */
    public void selectPosition(int position, RecyclerView.LayoutManager layoutManager) {
        if (position < 0 || position >= getItemCount()) return;

        View oldView = layoutManager.findViewByPosition(selectedIndex);
        updatePosterState(oldView, false, false);

        selectedIndex = position;

        View newView = layoutManager.findViewByPosition(selectedIndex);
        updatePosterState(newView, true, false);
        layoutManager.scrollToPosition(Math.min(getItemCount() - 1, selectedIndex + 1));
        playItem(selectedIndex);
    }

    /**
     * Sets edgeStop, which governs grid-edge right presses and whether focus changes keep the
     * saved selection.
     */
    public void setStaticMode(boolean staticMode) {
        this.edgeStop = staticMode;
    }

    /**
     * Caches the item's child views once per holder; each may be null when the inflated layout
     * lacks that id.
     */
    public class VodViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView favIcon;
        public ImageView poster;
        public ImageView lockIcon;
        TextView dubText;
        TextView newBadge;
        TextView starText;
        TextView storyText;
        TextView directorText;
        TextView actorText;
        TextView genre1Text;
        TextView genre2Text;
        TextView genre3Text;
        TextView releaseText;
        TextView newDetailText;
        TextView detailTitle;
        TextView detailCategory;
        TextView detailStar;
        ProgressBar progressBar;
        TextView rankText;

        public VodViewHolder(@NonNull View view) {
            super(view);
            // The view may be null if the layout has no such id, and wide mode then throws at
            // setText.
            title = view.findViewById(R.id.title);
            favIcon = view.findViewById(R.id.ivFav);
            poster = view.findViewById(R.id.poster);
            lockIcon = view.findViewById(R.id.ivLock);
            dubText = view.findViewById(R.id.tvDub);
            newBadge = view.findViewById(R.id.ivNew);
            starText = view.findViewById(R.id.tvStar);
            storyText = view.findViewById(R.id.story);
            directorText = view.findViewById(R.id.director);
            actorText = view.findViewById(R.id.actor);
            genre1Text = view.findViewById(R.id.genre1);
            genre2Text = view.findViewById(R.id.genre2);
            genre3Text = view.findViewById(R.id.genre3);
            releaseText = view.findViewById(R.id.tvRelease);
            newDetailText = view.findViewById(R.id.tvNewDetail);
            detailTitle = view.findViewById(R.id.detailTitle);
            detailCategory = view.findViewById(R.id.detailCategory);
            detailStar = view.findViewById(R.id.detailStar);
            rankText = view.findViewById(R.id.rankText);
            progressBar = view.findViewById(R.id.resume_progress);

            // Styles the item view from its own focus, separately from selectedIndex: a focused
            // item gets the white selector and an unfocused one a transparent background.
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (activityRef.get() == null) return;
                if (hasFocus) {
                    v.setBackground(ContextCompat.getDrawable(activityRef.get(), R.drawable.white_rectangle_selector));
                } else {
                    int transparentColor = ContextCompat.getColor(activityRef.get(), R.color.transparent);
                    v.setBackgroundColor(transparentColor);
                }

            });

            // A click selects the clicked item, previews it through playItem and then opens it the
            // same way Enter does; a holder with no layout position is ignored.
            view.setOnClickListener(v -> {

                if (items == null || items.isEmpty()) return;

                int index = getLayoutPosition();
                if (index == RecyclerView.NO_POSITION) return;

                int previous = selectedIndex;
                // notifyItemChanged defers rebinding to the next layout pass, by which time
                // selectedIndex holds the new index, so the old position rebinds as unselected and
                // the new one as selected.
                notifyItemChanged(previous);

                selectedIndex = index;
                notifyItemChanged(selectedIndex);

                playItem(selectedIndex);

                MainActivity activity = activityRef.get();
                if (activity == null || activity.isDestroyed()) {
                    return;
                }

                MediaItem2 item = items.get(selectedIndex);
                if (item == null) {
                    return;
                }

                Dialog dialog;
                // Unlike handleKey there is no category branch here; for a category item only
                // playItem's browser update runs and no browser is shown.
                if (item.isMovie()) {
                    dialog = activity.movieDialog; // VOD 대화문
                } else if (item.isSeries()) {
                    if (item.isEpisode()) {
                        activity.seriesDialog.showAtEpisode(item.getSeason(), item.getName());
                        return;
                    }
                    dialog = activity.seriesDialog; // Series 대화문
                } else if (item.isAnime()) {
                    if (item.isEpisode()) {
                        activity.seriesDialog.showAtEpisode(item.getSeason(), item.getName());
                        return;
                    }
                    dialog = activity.seriesDialog; // Series 대화문
                } else if (item.isChannel()) {
                    MyApplicationMain.getIptvAuth();
                    AuthManager.prefsEditor.putString("lastChId", item.getId());
                    MyApplicationMain.getIptvAuth();
                    AuthManager.prefsEditor.commit();
                    activityRef.get().setVodVisible(false);
                    activityRef.get().playLastChannel();
                    return;
                } else {
                    return;
                }

                dialog.show();

            });
        }
    }
}
