/*
 * Holds the data for one entry of a list menu: an id, a label, an icon resource id, and enabled,
 * visible and selected flags, all of them mutable. The three flag setters return the item itself
 * so calls can be chained.
 */
package ru.belnotra.cardsdk.client.ui;

public final class ListMenuItem {

    private int itemId;
    private CharSequence displayName;
    /**
     * New items start enabled and visible but not selected, so only the constructor's arguments
     * need to be supplied.
     */
    private boolean enable = true;
    private boolean visible = true;
    private boolean selected = false;

    public ListMenuItem(int itemId, CharSequence displayName, int iconId) {
        super();
        this.itemId = itemId;
        this.displayName = displayName;
        icon = iconId;
    }

    public CharSequence getDisplayName() {
        return displayName;
    }

    public void setDisplayName(CharSequence displayName) {
        this.displayName = displayName;
    }

    /**
     * Declared after the constructor but still set by it from iconId.
     */
    private int icon;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public boolean isEnable() {
        return enable;
    }

    public ListMenuItem setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public ListMenuItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public ListMenuItem setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
}
