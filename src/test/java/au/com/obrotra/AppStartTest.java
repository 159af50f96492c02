/*
 * Checks the first screens a user meets: home signed out, the shopping list opened from home, and
 * What to Grow's name search listing matching seeds.
 */
package au.com.obrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import au.com.obrotra.frag.ShoppingListFragment;
import au.com.obrotra.frag.WhatToGrowFragment;
import au.com.obrotra.frag.WhatToGrowResultsFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void homeShowsTheSignInPromptAndOpensTheShoppingList()
    {
        HomeActivity home = AppTestSupport.startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_login_register).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.txt_username).getVisibility());

        // The handler ignores its View argument here, so null stands in for the tapped view.
        home.showShoppingList(null);
        AppTestSupport.settle();
        MainActivity main = AppTestSupport.followStarted(home, MainActivity.class);
        assertTrue(AppTestSupport.content(main) instanceof ShoppingListFragment);
        // Either the list or its empty view counts, so the test holds whether or not the shopping
        // list has items.
        assertTrue(main.findViewById(android.R.id.list).isShown() || main.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void whatToGrowsNameSearchShowsTheCataloguesMatchingSeeds()
    {
        MainActivity main = AppTestSupport.startMain(WhatToGrowFragment.class);
        ((EditText) main.findViewById(R.id.edit_name)).setText("sweet");
        AppTestSupport.click(main, R.id.btn_search_by_name);
        AppTestSupport.waitFor(() -> AppTestSupport.content(main) instanceof WhatToGrowResultsFragment);

        List<String> shown = AppTestSupport.shownTexts(AppTestSupport.content(main).getView());
        // The shown texts are the failure message. "2 plants found" is the plural string for two
        // seeds.
        assertTrue(shown.toString(), shown.contains("2 plants found"));
        assertTrue(shown.contains("Basil") && shown.contains("Sweet Pea"));
        assertTrue(!shown.contains("Tomato"));
    }
}
