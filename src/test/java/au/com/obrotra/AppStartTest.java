package au.com.obrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import au.com.obrotra.frag.ShoppingListFragment;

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

        home.showShoppingList(null);
        AppTestSupport.settle();
        MainActivity main = AppTestSupport.followStarted(home, MainActivity.class);
        assertTrue(AppTestSupport.content(main) instanceof ShoppingListFragment);
        assertTrue(main.findViewById(android.R.id.list).isShown() || main.findViewById(android.R.id.empty).isShown());
    }
}
