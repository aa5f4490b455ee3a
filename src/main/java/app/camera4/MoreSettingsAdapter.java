/*
 * Backs the more-settings RecyclerView with a list of items, binding each row's icon, title and
 * colors from its item. Each bind also attaches an ItemClickListener that carries the row's
 * position. Selected items use one color throughout, while unselected ones use a plain color with
 * dimmed subtitles. Rows join the rotation helper when attached to the window and leave it on
 * detach, so only rows on screen are rotated.
 */
package app.camera4;

import ai.ellalin.lumaq.R;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.RotateViewHelper;

import java.util.ArrayList;
import java.util.List;

public final class MoreSettingsAdapter extends RecyclerView.Adapter {
    /**
     * White at alpha 153 of 255, about 60% opacity, used for the subtitles of unselected items.
     */
    public static final int DIM_COLOR = Color.argb(153, 255, 255, 255);
    public final RotateViewHelper callback;
    public final androidx.core.view.inputmethod.TaggedCallbackAdapter host;
    /**
     * Click handling changes item objects in place, and each bind reads them again.
     */
    public final List items;

    public MoreSettingsAdapter(ArrayList items, androidx.core.view.inputmethod.TaggedCallbackAdapter callback, RotateViewHelper helper) {
        this.items = items;
        // host is what the click listener reads to reach the controller; when it is null, taps on
        // rows are ignored.
        this.host = callback;
        this.callback = helper;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MoreSettingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_more_setting, viewGroup, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MoreSettingViewHolder moreSettingViewHolder = (MoreSettingViewHolder) viewHolder;
        MoreSettingItem moreSettingItem = (MoreSettingItem) this.items.get(i);
        moreSettingViewHolder.icon.setImageResource(moreSettingItem.iconRes);
        moreSettingViewHolder.title.setText(moreSettingItem.title);
        // Subtitle and icon text are cleared and hidden on every bind, so a recycled row shows
        // nothing left over from its previous item.
        moreSettingViewHolder.subtitle.setText((CharSequence) null);
        moreSettingViewHolder.iconText.setText((CharSequence) null);
        // One color serves the title, the icon text and the icon tint, so a selected row changes
        // color as a whole.
        int color = moreSettingItem.selected ? -31077 : -1;
        moreSettingViewHolder.title.setTextColor(color);
        moreSettingViewHolder.subtitle.setTextColor(moreSettingItem.selected ? -31077 : DIM_COLOR);
        moreSettingViewHolder.iconText.setTextColor(color);
        ImageViewCompat.setImageTintList(moreSettingViewHolder.icon, ColorStateList.valueOf(color));
        moreSettingViewHolder.textContainer.setVisibility(0);
        moreSettingViewHolder.iconText.setVisibility(8);
        moreSettingViewHolder.subtitle.setVisibility(8);
        moreSettingViewHolder.content.setGravity(49);
        // A new listener per bind captures this item and position i as of this bind.
        moreSettingViewHolder.itemView.setOnClickListener(new ItemClickListener(this, moreSettingItem, i));
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        MoreSettingViewHolder moreSettingViewHolder = (MoreSettingViewHolder) viewHolder;
        super.onViewAttachedToWindow(moreSettingViewHolder);
        RotateViewHelper rotateViewHelper = this.callback;
        // The rotation helper is optional; with none, attach and detach only run the base
        // behaviour.
        if (rotateViewHelper != null) {
            rotateViewHelper.addView(moreSettingViewHolder.content);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        MoreSettingViewHolder moreSettingViewHolder = (MoreSettingViewHolder) viewHolder;
        super.onViewDetachedFromWindow(moreSettingViewHolder);
        RotateViewHelper rotateViewHelper = this.callback;
        if (rotateViewHelper != null) {
            rotateViewHelper.removeView(moreSettingViewHolder.content);
        }
    }
}
