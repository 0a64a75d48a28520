/*
 * Adapts a list of ListMenuItem to a list view. An id-to-item map is built once in the constructor
 * for getItemOnId. getView inflates the given layout, caches the child views in a ViewHolder
 * stored as the view tag, and hides the text or icon when absent. Items that are not visible keep
 * their slot but are drawn blank and cannot be tapped.
 */
package ru.belnotra.thousandplus.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;

import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.thousandplus.android.R;

public final class MenuAdapter extends BaseAdapter {
	protected List<ListMenuItem> items;
	/**
	 * Filled only in the constructor, so items added to the list later are not found by
	 * getItemOnId.
	 */
	private Hashtable<Integer, ListMenuItem> itemsMap = new Hashtable<Integer, ListMenuItem>();
	protected LayoutInflater mInflater;

	private boolean visibleSize = true;

	private int layoutResurs;

	public MenuAdapter(Context context, List<ListMenuItem> items,
			int layoutResurs) {
		mInflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutResurs = layoutResurs;

		for (int i = 0; i < items.size(); i++) {
			ListMenuItem item = items.get(i);
			// With duplicate ids the later item replaces the earlier one in the map.
			itemsMap.put(item.getItemId(), item);
		}
	}

	public ListMenuItem getItemOnId(int itemId) {
		return itemsMap.get(itemId);
	}

	boolean isVisibleSize() {
		return visibleSize;
	}

	public void setVisibleSize(boolean visibleSize) {
		this.visibleSize = visibleSize;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getItemId();
	}

	/** A hidden item keeps its place but takes no taps. */
	@Override
	public boolean isEnabled(int position) {
		return items.get(position).isVisible();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ListMenuItem menuItem = items.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(layoutResurs, null);

			holder = new ViewHolder();
			holder.itemCont = convertView.findViewById(R.id.itemCont);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else {
			// A recycled view still carries the previous item's state, so every field below is set
			// again for this item.
			holder = (ViewHolder) convertView.getTag();
		}

		CharSequence name = menuItem.getDisplayName();
		if (name == null) {
			// A missing name collapses the text with GONE, while a hidden named item uses
			// INVISIBLE and keeps its space.
			holder.text.setVisibility(View.GONE);
		} else {
			holder.text.setText(name);
			// isEnable only dims the text; whether the row takes taps depends on isVisible through
			// isEnabled.
			holder.text.setEnabled(menuItem.isEnable());
			holder.text.setVisibility(menuItem.isVisible() ? View.VISIBLE
					: View.INVISIBLE);
		}

		int image = menuItem.getIcon();
		// An icon id of 0 means no image, and the icon view is collapsed.
		if (image == 0) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setImageResource(image);
			holder.icon
					.setVisibility(menuItem.isVisible() ? View.VISIBLE
							: View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		View itemCont;
		TextView text;
		ImageView icon;
	}
}
