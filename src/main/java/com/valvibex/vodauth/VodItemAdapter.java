/*
 * Shows the regular video-on-demand items as a grid in a RecyclerView with one highlighted cell,
 * and reports each move to the activity through onVodSelected and vodInfoDialog. selectedPosition
 * holds the highlight and is -1 while the grid lacks focus; lastSelectedPosition keeps the value
 * to restore. The RecyclerView's key listener times center and enter with a Handler: holding one
 * for 500 ms sends a menu key to the activity, and a shorter press opens the info dialog. Every
 * other key goes to handleKey on ACTION_DOWN, which can move focus to the category list on the
 * left or the side list on the right at the grid's edges.
 */
package com.valvibex.vodauth;

import android.os.Build;
import android.os.Handler;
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

public class VodItemAdapter extends RecyclerView.Adapter<VodItemAdapter.VodItemViewHolder>{

    private final ArrayList<VodItem> items;
    private int selectedPosition = 0;
    private int lastSelectedPosition = 0;
    RecyclerView recyclerView;
    boolean hasFocus = false;
    private WeakReference<MainActivity> activityRef;
    /**
     * Set by the long-press runnable. It makes the next ACTION_UP skip the short-press action, and
     * is then reset.
     */
    private boolean longPressFired = false;
    /**
     * True from the first center or enter ACTION_DOWN until release or until the long press fires;
     * the runnable only acts while it is true.
     */
    private boolean keyDown = false;

    /**
     * A no-argument Handler is bound to the looper of the thread that creates the adapter,
     * normally the main thread, and the runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (keyDown) {
                longPressFired = true;
                // A held center/enter key is passed on to the activity as a menu key press
                KeyEvent longPressEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                activityRef.get().dispatchKeyEvent(longPressEvent);
                // Clearing keyDown here makes the later release return false without calling
                // handleKey.
                keyDown = false;
            }
        }
    };

    /**
     * When false, center and enter skip the long-press timing and reach handleKey on ACTION_DOWN
     * like any other key.
     */
    private boolean keyNavEnabled = true;

    public VodItemAdapter(MainActivity activity, ArrayList<VodItem> items) {
        activityRef = new WeakReference<>(activity);
        this.items = items;
    }

    /**
     * Same clamping as elsewhere: with 5 columns and 12 items, DOWN from 9 gives 14, which is
     * clamped to 11. Before the dialog is filled, the activity is told the new index through
     * onVodSelected, and the dialog gets the item's own lock flag. Only an empty list returns
     * false.
     */
    private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int step) {

        int oldPosition = selectedPosition;
        int newPosition = selectedPosition + step;

        int oldRow = oldPosition / activityRef.get().gridColumns;
        int newRow = newPosition / activityRef.get().gridColumns;

        if (newPosition < 0) newPosition = 0;
        if (newPosition >= getItemCount()) newPosition = getItemCount() - 1;

        if (newPosition >= 0 && newPosition < getItemCount()) {
            notifyItemChanged(selectedPosition);
            selectedPosition = newPosition;
            notifyItemChanged(selectedPosition);
            layoutManager.scrollToPosition(selectedPosition);
            activityRef.get().onVodSelected(selectedPosition);
            activityRef.get().vodInfoDialog.show(items.get(selectedPosition).getId(),items.get(selectedPosition).getTitle(),items.get(selectedPosition).getUrl(),items.get(selectedPosition).getUrl2(),items.get(selectedPosition).getSubtitle(),items.get(selectedPosition).isLocked(),items.get(selectedPosition).getGenre(),"","",items.get(selectedPosition).getUrlMap());
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Needs a valid selection. While the grid is unfocused or after clearSelection the index is
     * -1, and ArrayList.get(-1) throws IndexOutOfBoundsException.
     */
    public VodItem getSelectedItem() {
        return this.items.get(selectedPosition);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.setOnKeyListener((v,keyCode,event)->{
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (keyNavEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Only the first ACTION_DOWN arms the long press; key-repeat events of a held key
                // post nothing more, so the menu key is sent once.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                    keyDown = true;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // A hold of 500 ms counts as a long press.
                        handler.postDelayed(longPressRunnable, 500);
                    }
                }
                // Release removes the pending runnable, so letting go within 500 ms cancels the
                // long press.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    handler.removeCallbacks(longPressRunnable);
                    // It was a normal short click
                    boolean handled = keyDown && !longPressFired ? handleKey(keyCode,layoutManager) : false;
                    // Both flags are reset so the next press starts fresh.
                    keyDown = false;
                    longPressFired = false;
                    return handled;
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleKey(keyCode,layoutManager);
            }
            return false;
        });
        recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                VodItemAdapter.this.hasFocus = hasFocus;
                if (!hasFocus) {
                    lastSelectedPosition = selectedPosition;
                    selectedPosition = -1;
                    notifyItemChanged(lastSelectedPosition);
                }
                else {
                    if (items.size() > 0) {
                        selectedPosition = lastSelectedPosition;
                        if (selectedPosition < 0 || selectedPosition >= getItemCount()) selectedPosition = 0;
                        // Only the restored cell is notified, because every other cell was already
                        // drawn unselected.
                        notifyItemChanged(selectedPosition);
                        activityRef.get().onVodSelected(selectedPosition);
                        activityRef.get().vodInfoDialog.show(items.get(selectedPosition).getId(),items.get(selectedPosition).getTitle(),items.get(selectedPosition).getUrl(),items.get(selectedPosition).getUrl2(),items.get(selectedPosition).getSubtitle(),items.get(selectedPosition).isLocked(),items.get(selectedPosition).getGenre(),"","",items.get(selectedPosition).getUrlMap());
                    }
                }
            }
        });
    }

    /**
     * Maps one key to a grid action. It returns true for each key it knows, even when
     * moveSelection changes nothing, so those keys are consumed; other keys return false.
     */
    boolean handleKey(int keyCode,RecyclerView.LayoutManager layoutManager) {

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            moveSelection(layoutManager, activityRef.get().gridColumns);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            moveSelection(layoutManager,-activityRef.get().gridColumns);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (selectedPosition % activityRef.get().gridColumns == 0) {
                // In the first column, LEFT moves focus to the category list instead of stepping
                // back one cell.
                activityRef.get().vodCategoryList.requestFocus();
            }
            else {
                moveSelection(layoutManager, -1);
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int col = selectedPosition % activityRef.get().gridColumns;
            // RIGHT hands focus to the side list only when the activity has side items and the
            // cell is in the last column or is the last item. With 5 columns and 12 items, indices
            // 9 and 11 jump right, and 7 moves to 8. Without side items, RIGHT wraps from the last
            // column, and from the last item the clamp keeps it in place.
            if (activityRef.get().sideItems.size() > 0 && (col == activityRef.get().gridColumns - 1 || selectedPosition == items.size() - 1)) {
                activityRef.get().sideList.requestFocus();
            }
            else {
                moveSelection(layoutManager, 1);
            }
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
            // Opens the dialog with whatever item moveSelection or the focus listener last passed
            // to it.
            activityRef.get().vodInfoDialog.show();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_INFO) {
            activityRef.get().infoKeyTarget.requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(VodItemViewHolder holder, int position) {
        if (position >= items.size()) return;
        holder.title.setText(items.get(position).getTitle());
        try {
            String url = "http://posters.example/catalog/files/"+items.get(position).getId()+"/poster.jpg";
            Glide.with(activityRef.get())
                    .load(url)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .apply(new RequestOptions()
                            .error(R.drawable.no_image)
                            .dontAnimate())
                    .override((int)activityRef.get().getResources().getDimension(R.dimen.voditem_poster_width), (int)activityRef.get().getResources().getDimension(R.dimen.voditem_poster_height))
                    .into(holder.poster);
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.poster.setClipToOutline(true);
        }
        if (hasFocus) holder.itemView.setSelected(selectedPosition == position);
        else holder.itemView.setSelected(false);
        if (items.get(position).isLocked()) holder.lockIcon.setVisibility(View.VISIBLE);
        else holder.lockIcon.setVisibility(View.GONE);
        if (items.get(position).isNew()) holder.newBadge.setVisibility(View.VISIBLE);
        else holder.newBadge.setVisibility(View.GONE);
        // The star block shows only for a non-empty rating, and getRating must not return null
        // because equals is called on it.
        if (!items.get(position).getRating().equals("")) {
            holder.starText.setText(items.get(position).getRating());
            holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
        }
        else {
            holder.itemView.findViewById(R.id.layoutStar).setVisibility(View.GONE);
        }
    }

    @Override
    public VodItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vod_layout_voditem, parent, false);
        return new VodItemViewHolder(itemView);
    }

    public class VodItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView poster;
        public ImageView lockIcon;
        public TextView newBadge;
        TextView starText;
        public VodItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            poster = view.findViewById(R.id.poster);
            lockIcon = view.findViewById(R.id.ivLock);
            newBadge = view.findViewById(R.id.ivNew);
            starText = view.findViewById(R.id.tvStar);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    boolean hadFocus = recyclerView.hasFocus();
                    recyclerView.requestFocus();
                    if (activityRef.get().isMenuOpen()) {
                        activityRef.get().closeMenu();
                        activityRef.get().setMenuOpen(false);
                    }
                    if (position != RecyclerView.NO_POSITION) {
                        // A click on the highlighted cell of an already focused grid opens the
                        // dialog; any other click only selects that cell.
                        if (selectedPosition == position && hadFocus) {
                                activityRef.get().vodInfoDialog.show();
                        }
                        else {
                            // Clears the highlight, moved by the D-pad or restored by the focus
                            // listener, before the index jumps to the clicked item.
                            if (selectedPosition >= 0) notifyItemChanged(selectedPosition);
                            selectedPosition = position;
                            // Saving the position here keeps it when focus leaves and returns. A
                            // step of 0 repaints and scrolls, reports the item to onVodSelected
                            // and fills the dialog.
                            lastSelectedPosition = position;
                            moveSelection(recyclerView.getLayoutManager(),0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onViewRecycled(VodItemViewHolder holder) {
        super.onViewRecycled(holder);

        // Cancels any pending poster load so it cannot land in a view that now shows another item;
        // skipped once the activity is destroyed, because Glide.with rejects such an activity.
        if (activityRef.get() != null && !activityRef.get().isDestroyed() && holder.poster != null) {
            Glide.with(activityRef.get()).clear(holder.poster);
        }
    }

    /**
     * Sets both indices to -1 without notifying, so drawn cells keep their state until rebound,
     * and getSelectedItem fails until a cell is selected again.
     */
    public void clearSelection() {
        lastSelectedPosition = -1;
        selectedPosition = -1;
    }
}
