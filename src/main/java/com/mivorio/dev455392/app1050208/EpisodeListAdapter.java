/*
 * Binds each playlist item to a row showing its title, date, download-state label and
 * current-track mark, and hands taps and context-menu requests to the two listeners with the row's
 * adapter position. setPlaylist and setCache swap the data and rebind all rows. A null playlist
 * gives no rows, and a null cache leaves every status blank.
 */
package com.mivorio.dev455392.app1050208;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast page: each episode's title, date and download state, with a mark on the
 * playlist's current track. A tap and a long press go to the page.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the four row views once per inflated row, so binding does not search the view tree
	 * again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {

		final TextView titleText;
		final TextView dateText;
		final TextView statusText;
		final View currentMark;

		ViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title_text);
			dateText = (TextView) itemView.findViewById(R.id.date_text);
			statusText = (TextView) itemView.findViewById(R.id.status_text);
			currentMark = itemView.findViewById(R.id.current_mark);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	/**
	 * May be null; getItemCount then reports zero, so onBindViewHolder, which reads it without a
	 * check, is not called.
	 */
	private Playlist playlist;
	private AudioDataSource cache;

	public EpisodeListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, AudioDataSource cache, int rowLayoutId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The source of each row's download state; null while the cache service is not bound. */
	public void setCache(AudioDataSource cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The position is read when the click happens rather than when the holder is
				// created, because a recycled holder shows different items over its life. It can
				// be RecyclerView.NO_POSITION (-1) while the data is changing, and it is passed on
				// unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.titleText.setText(item.title);
		holder.dateText.setText(item.date);
		// The row shows the label of the cache's state for the item's url.
		holder.statusText.setText(cache != null ? cache.getStatus(item.url).getLabel(context) : "");
		// INVISIBLE rather than GONE keeps the mark's space, so current and other rows keep the
		// same layout.
		holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}
}
