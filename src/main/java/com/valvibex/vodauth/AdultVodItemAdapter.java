/*
 * Shows adult video-on-demand items as a grid in a RecyclerView and moves one highlighted cell
 * with D-pad, page and center keys or with clicks. The highlight lives in selectedPosition.
 * moveSelection clamps it into the list, repaints the old and new cells, scrolls to the new one,
 * fills the activity's vodInfoDialog with that item and then calls markAdult on the dialog. The
 * focus listener saves the index in lastSelectedPosition and sets it to -1 when the grid loses
 * focus, then restores it when focus returns, so the highlight only shows while the grid is
 * focused. Row size comes from the activity's gridColumns, which is read again on every key.
 */
package com.valvibex.vodauth;

import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.valvibex.iptvauth.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import model.VodItem;

public class AdultVodItemAdapter extends RecyclerView.Adapter<AdultVodItemAdapter.AdultVodItemViewHolder>{

    /**
     * The caller's list is kept as given, so changes made to it elsewhere change getItemCount and
     * the bound rows.
     */
    private final ArrayList<VodItem> items;
    /**
     * Index of the highlighted item, or -1 while the grid is unfocused or after clearSelection; it
     * starts at 0.
     */
    private int selectedPosition = 0;
    /**
     * Index saved when focus leaves and restored when it returns; any out-of-range value,
     * including -1, falls back to 0 there.
     */
    private int lastSelectedPosition = 0;
    /**
     * Set in onAttachedToRecyclerView; the click handlers use it, so clicks rely on the adapter
     * having been attached first.
     */
    RecyclerView recyclerView;
    /**
     * Mirrors the grid's focus; onBindViewHolder draws a selected cell only while this is true.
     */
    boolean hasFocus = false;
    private WeakReference<MainActivity> activityRef;

    public AdultVodItemAdapter(MainActivity activity, ArrayList<VodItem> items) {
        activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    /**
     * Adds step to the index and clamps the result to [0, count-1]. With 4 columns and 10 items,
     * DOWN from 8 gives 12, which is clamped to 9. A step of 0 reselects the current index, which
     * the click handler uses. The range check only fails for an empty list, where the clamp gives
     * -1; then nothing changes and false is returned.
     */
    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int step) {
        int newPosition = selectedPosition + step;

        int oldRow = selectedPosition / activityRef.get().gridColumns;
        int newRow = newPosition / activityRef.get().gridColumns;

        if (newPosition < 0) newPosition = 0;
        if (newPosition >= getItemCount()) newPosition = getItemCount() - 1;

        if (newPosition >= 0 && newPosition < getItemCount()) {
            // Both cells are notified so the old one drops its selected state and the new one
            // gains it; with step 0 they are the same cell.
            notifyItemChanged(selectedPosition);
            selectedPosition = newPosition;
            notifyItemChanged(selectedPosition);
            layoutManager.scrollToPosition(selectedPosition);
            // The locked flag is always passed as true here, whatever the item holds, and
            // markAdult() follows every update.
            activityRef.get().vodInfoDialog.show(items.get(selectedPosition).getId(),items.get(selectedPosition).getTitle(),items.get(selectedPosition).getUrl(),items.get(selectedPosition).getUrl2(),items.get(selectedPosition).getSubtitle(),true,items.get(selectedPosition).getGenre(),"","",items.get(selectedPosition).getUrlMap());
            activityRef.get().vodInfoDialog.markAdult();
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(AdultVodItemViewHolder holder, int position) {
        // A position at or past the list's size leaves the row as it was last bound.
        if (position >= items.size()) return;
        holder.title.setText(items.get(position).getTitle());
        try {
            String id = items.get(position).getId();
            // The poster URL is built from the item id alone, and a failed load shows the no_image
            // drawable.
            String url = "http://posters.example/catalog/vod_adult/files/"+id+"/poster.jpg";

            Glide.with(activityRef.get())
                    .load(url)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .apply(new RequestOptions()
                            .error(R.drawable.no_image))
                    .into(holder.poster);
        } catch (Exception e) {
        }
        // setClipToOutline exists from API 21, so older devices draw the poster without clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.poster.setClipToOutline(true);
        }
        // While the grid is unfocused selectedPosition is -1 anyway, so every rebound cell is
        // drawn unselected.
        if (hasFocus) holder.itemView.setSelected(selectedPosition == position);
        else holder.itemView.setSelected(false);
        // The lock icon follows the item's own isLocked value.
        if (items.get(position).isLocked()) holder.lockIcon.setVisibility(View.VISIBLE);
        else holder.lockIcon.setVisibility(View.GONE);
        if (items.get(position).isNew()) holder.newBadge.setVisibility(View.VISIBLE);
        else holder.newBadge.setVisibility(View.GONE);
    }

    @Override
    public AdultVodItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vod_layout_voditem, parent, false);
        return new AdultVodItemViewHolder(itemView);
    }

    /**
     * Inner class, so the click handler can read and change the adapter's selection and use
     * recyclerView.
     */
    public class AdultVodItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView poster;
        public ImageView lockIcon;
        public TextView newBadge;
        public AdultVodItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            poster = view.findViewById(R.id.poster);
            lockIcon = view.findViewById(R.id.ivLock);
            newBadge = view.findViewById(R.id.ivNew);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // Focus is read before requestFocus, because gaining focus runs the focus
                    // listener, which restores lastSelectedPosition and fills the dialog.
                    boolean hadFocus = recyclerView.hasFocus();
                    recyclerView.requestFocus();
                    if (activityRef.get().isMenuOpen()) {
                        activityRef.get().closeMenu();
                        activityRef.get().setMenuOpen(false);
                    }
                    if (position != RecyclerView.NO_POSITION) {
                        // A click on the highlighted cell of an already focused grid opens the
                        // dialog. Any other click only selects the cell, so the first touch
                        // selects and a second one opens.
                        if (selectedPosition == position && hadFocus) {
                            activityRef.get().vodInfoDialog.show();
                        }
                        else {
                            // Clears the highlight, moved by the D-pad or restored, before the
                            // index jumps to the clicked item.
                            if (selectedPosition >= 0) notifyItemChanged(selectedPosition);
                            selectedPosition = position;
                            // Setting lastSelectedPosition as well keeps this choice when focus
                            // later leaves and returns. moveSelection with step 0 then repaints,
                            // scrolls and fills the dialog for the clicked item.
                            lastSelectedPosition = position;
                            moveSelection(recyclerView.getLayoutManager(),0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(AdultVodItemViewHolder holder) {
        super.onViewRecycled(holder);

        // Clearing the Glide request keeps a late load from drawing an old poster into a view that
        // now shows another item. It is skipped once the activity is gone, because Glide.with
        // rejects a destroyed activity.
        if (activityRef.get() != null && !activityRef.get().isDestroyed() && holder.poster != null) {
            // This will cancel any ongoing loading task for this ImageView
            Glide.with(activityRef.get()).clear(holder.poster);
        }
    }

    /**
     * Sets both indices to -1 without notifying, so cells keep their drawn state until rebound; on
     * the next focus gain, -1 falls back to item 0.
     */
    public void clearSelection() {
        lastSelectedPosition = -1;
        selectedPosition = -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Only ACTION_DOWN acts. Each listed key is consumed even when the clamp leaves the index
        // unchanged, and other keys return false to keep their default handling.
        recyclerView.setOnKeyListener((v,keyCode,event)->{
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // DOWN and UP move by one row of gridColumns, and the page keys move by two rows.
                // At the edges the clamp stops on the first or last item: UP from 2 with 4 columns
                // gives -2, which becomes 0.
                moveSelection(layoutManager, activityRef.get().gridColumns);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                moveSelection(layoutManager,-activityRef.get().gridColumns);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // In the first column, where the index is a multiple of gridColumns, LEFT hands
                // focus to the category list. RIGHT has no such check, so from the last column it
                // wraps to the first cell of the next row.
                if (selectedPosition % activityRef.get().gridColumns == 0) {
                    activityRef.get().adultCategoryList.requestFocus();
                }
                else {
                    moveSelection(layoutManager, -1);
                }
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                moveSelection(layoutManager, 1);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                moveSelection(layoutManager,activityRef.get().gridColumns*2);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                moveSelection(layoutManager,-activityRef.get().gridColumns*2);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Opens the dialog with the item last passed to it by moveSelection or the focus
                // listener.
                activityRef.get().vodInfoDialog.show();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_INFO) {
                activityRef.get().infoKeyTarget.requestFocus();
                return true;
            }
            return false;
        });
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AdultVodItemAdapter.this.hasFocus = hasFocus;
                // On focus loss the index is saved and set to -1, and the old cell is repainted so
                // its highlight goes away.
                if (!hasFocus) {
                    lastSelectedPosition = selectedPosition;
                    selectedPosition = -1;
                    notifyItemChanged(lastSelectedPosition);
                }
                else {
                    if (items.size() > 0) {
                        selectedPosition = lastSelectedPosition;
                        // Restores the saved index, falling back to 0 after clearSelection or when
                        // the list has shrunk below it.
                        if (selectedPosition < 0 || selectedPosition >= getItemCount()) selectedPosition = 0;
                        notifyItemChanged(selectedPosition);
                        activityRef.get().vodInfoDialog.show(items.get(selectedPosition).getId(),items.get(selectedPosition).getTitle(),items.get(selectedPosition).getUrl(),items.get(selectedPosition).getUrl2(),items.get(selectedPosition).getSubtitle(),true,items.get(selectedPosition).getGenre(),"","",items.get(selectedPosition).getUrlMap());
                        activityRef.get().vodInfoDialog.markAdult();
                    }
                }
            }
        });
    }
}
