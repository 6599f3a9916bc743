/*
 * Two profile drawer item variants used as non-profile rows: a separator painted in the theme's
 * divider color, and a label. Each reports its own view type id and layout.
 */
package drabevio;

import android.content.Context;
import android.support.annotation.LayoutRes;

import com.dratevan.liximail.R;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialize.util.UIUtils;

import java.util.List;

public class MyProfileDrawerItems {

    public static class MyProfileDrawerItemSeparator extends ProfileDrawerItem {
        /**
         * Set by withContext and read by bindView, so withContext must be called before the item
         * is bound.
         */
        Context ctx = null;

        public MyProfileDrawerItemSeparator withContext(Context c) {
            ctx = c;
            return this;
        }

        @Override
        public int getType() {
            return R.id.my_material_drawer_item_profile_separator;
        }

        @Override
        public
        @LayoutRes
        int getLayoutRes() {
            return R.layout.my_material_drawer_item_sep;
        }

        @Override
        public void bindView(ProfileDrawerItem.ViewHolder viewHolder, List payloads) {
            // Uses the theme's material_drawer_divider attribute, falling back to the library
            // color. No profile data is bound.
            int color = UIUtils.getThemeColorFromAttrOrRes(ctx, R.attr.material_drawer_divider, R.color.material_drawer_divider);
            viewHolder.itemView.setBackgroundColor(color);

        }
    }

    public static class MyProfileDrawerLabel extends ProfileDrawerItem {

        @Override
        public int getType() {
            return R.id.my_material_drawer_item_profile_label;
        }

        @Override
        public
        @LayoutRes
        int getLayoutRes() {
            return R.layout.my_material_drawer_item_label;
        }

        /**
         * Empty on purpose: the inflated layout is shown as is.
         */
        @Override
        public void bindView(ProfileDrawerItem.ViewHolder viewHolder, List payloads) {
        }

    }
}
