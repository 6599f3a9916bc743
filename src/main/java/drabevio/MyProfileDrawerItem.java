/*
 * Profile drawer item that reports its own view type id and layout, so the drawer inflates the
 * app's profile layout for it.
 */
package drabevio;

import android.support.annotation.LayoutRes;

import com.dratevan.liximail.R;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;

public class MyProfileDrawerItem extends ProfileDrawerItem {
    @Override
    public int getType() {
        return R.id.my_material_drawer_item_profile;
    }

    @Override
    public
    @LayoutRes
    int getLayoutRes() {
        return R.layout.my_material_drawer_item_profile;
    }

}
