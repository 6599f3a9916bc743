/*
 * Builds a material drawer that holds the three custom row types (accounts label, profile and
 * separator) on a minimal activity, then checks each row's view type and bound views. Identifiers
 * 1, 2 and 3 tie each item to its row: row finds the adapter position by identifier and takes the
 * view holder the RecyclerView bound there. The looper is idled after building so the rows are
 * bound before they are looked up.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dratevan.liximail.R;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerRowsTest {

    /** Test-only host: any AppCompatActivity with a content view can carry the drawer. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    @Test
    public void profileLabelAndSeparatorRowsBindInTheDrawer() {
        HostActivity act = Robolectric.setupActivity(HostActivity.class);
        Drawer drawer = new DrawerBuilder().withActivity(act)
                .addDrawerItems(
                        new MyProfileDrawerItems.MyProfileDrawerLabel().withIdentifier(1),
                        new MyProfileDrawerItem().withName("Ann").withEmail("ann@example.com").withNameShown(true).withIdentifier(2),
                        new MyProfileDrawerItems.MyProfileDrawerItemSeparator().withContext(act).withIdentifier(3))
                .build();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView.ViewHolder label = row(drawer, 1);
        // Each custom row reports its layout resource id as its view type.
        assertEquals(R.id.my_material_drawer_item_profile_label, label.getItemViewType());
        assertEquals(act.getString(R.string.drawer_accounts_label), ((TextView) label.itemView).getText().toString());

        RecyclerView.ViewHolder profile = row(drawer, 2);
        assertEquals(R.id.my_material_drawer_item_profile, profile.getItemViewType());
        TextView name = profile.itemView.findViewById(R.id.material_drawer_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Ann", name.getText().toString());
        assertEquals("ann@example.com",
                ((TextView) profile.itemView.findViewById(R.id.material_drawer_email)).getText().toString());

        RecyclerView.ViewHolder sep = row(drawer, 3);
        assertEquals(R.id.my_material_drawer_item_profile_separator, sep.getItemViewType());
        // The separator's background is a plain ColorDrawable in the divider colour.
        assertEquals(act.getResources().getColor(R.color.material_drawer_divider),
                ((ColorDrawable) sep.itemView.getBackground()).getColor());
    }

    private static RecyclerView.ViewHolder row(Drawer drawer, long identifier) {
        int pos = drawer.getPosition(identifier);
        // getPosition gives -1 for an unknown identifier, so a missing item fails here instead of
        // later as a null view holder.
        assertNotEquals(-1, pos);
        return drawer.getRecyclerView().findViewHolderForAdapterPosition(pos);
    }
}
