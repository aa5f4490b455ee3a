/*
 * Caches the views of one more-settings row, looked up once by id from the inflated item layout so
 * each bind can set them without searching again.
 */
package app.camera4;

import ai.ellalin.lumaq.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class MoreSettingViewHolder extends RecyclerView.ViewHolder {
    /**
     * content is the layout the adapter hands to the rotation helper while the row is attached.
     */
    public final LinearLayout content;
    public final TextView iconText;
    public final ImageView icon;
    public final TextView subtitle;
    public final LinearLayout textContainer;
    public final TextView title;

    public MoreSettingViewHolder(View view) {
        super(view);
        this.icon = (ImageView) view.findViewById(R.id.item_icon);
        this.iconText = (TextView) view.findViewById(R.id.item_icon_text);
        this.title = (TextView) view.findViewById(R.id.item_text);
        this.subtitle = (TextView) view.findViewById(R.id.item_subtitle);
        this.content = (LinearLayout) view.findViewById(R.id.item_content);
        this.textContainer = (LinearLayout) view.findViewById(R.id.item_text_container);
    }
}
