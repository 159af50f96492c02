/*
 * Robolectric tests drive the app's plant finders through MainActivity: the What to Grow filter
 * and name searches, the Plant Info searches, product detail and the shopping list. Each test
 * starts MainActivity on a form fragment, picks gallery items or types a name, then searches and
 * taps result rows into detail screens whose fields it checks. The helpers search and open share
 * one pattern: click or tap, wait until the content fragment has the expected type, settle, then
 * read the screen. Adding to or removing from the shopping list switches the content to
 * ShoppingListFragment. Pressing back then returns to the detail screen, whose add and remove
 * buttons follow whether the item is on the list.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.click;
import static au.com.obrotra.AppTestSupport.content;
import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.shownTexts;
import static au.com.obrotra.AppTestSupport.startMain;
import static au.com.obrotra.AppTestSupport.tapRow;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.api.SelvetoAPI.ShoppingListItem;
import au.com.obrotra.frag.PlantDetailFragment;
import au.com.obrotra.frag.PlantInfoFragment;
import au.com.obrotra.frag.PlantInfoResultsFragment;
import au.com.obrotra.frag.ProductDetailFragment;
import au.com.obrotra.frag.SeedDetailFragment;
import au.com.obrotra.frag.ShoppingListFragment;
import au.com.obrotra.frag.WhatToGrowFragment;
import au.com.obrotra.frag.WhatToGrowResultsFragment;

import com.google.gson.Gson;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindingPlantsTest
{
    @Test
    public void whatToGrowsFilterSearchOpensASeedThatGoesOnAndOffTheShoppingList()
    {
        MainActivity main = startMain(WhatToGrowFragment.class);
        choose(main, R.id.gallery_climate, "Temperate");
        choose(main, R.id.gallery_plant_type, "Herb");
        choose(main, R.id.gallery_placement, "Full Sun");
        // The list holds every text the results fragment shows, so the counts and the plant names
        // are checked together.
        List<String> results = search(main, R.id.btn_search_by_type, WhatToGrowResultsFragment.class);
        // The whole list is the failure message, so a failing run shows what the screen held.
        assertTrue(results.toString(), results.contains("2 plants found") && results.contains("Basil") && results.contains("Coriander"));

        open(main, android.R.id.list, "Basil", SeedDetailFragment.class);
        assertEquals("Sep-Jan", text(main, R.id.sow_temperate));
        assertEquals("Sow in punnets in a warm spot.", text(main, R.id.sow_how));
        assertEquals("50 cm", text(main, R.id.txt_height));
        // Basil's detail shows the plant spacing row but hides the row spacing and position rows.
        assertTrue(main.findViewById(R.id.row_plant_space).isShown());
        assertFalse(main.findViewById(R.id.row_row_space).isShown());
        assertFalse(main.findViewById(R.id.row_position).isShown());

        // Adding switches straight to the shopping list, which must then show the new item.
        click(main, R.id.btn_shopping_add);
        waitFor(() -> content(main) instanceof ShoppingListFragment);
        assertTrue(shownTexts(content(main).getView()).contains("Basil"));
        main.onBackPressed();
        settle();
        // Back on Basil's detail, the add button is hidden because Basil is now on the list.
        assertFalse(main.findViewById(R.id.btn_shopping_add).isShown());
        click(main, R.id.btn_shopping_remove);
        waitFor(() -> content(main) instanceof ShoppingListFragment);
        assertFalse(shownTexts(content(main).getView()).contains("Basil"));
        // The activity's own list is empty too, not just the screen.
        assertEquals(0, main.getShoppingList().length);
        main.onBackPressed();
        settle();

        // The related products list on the same seed detail opens a product, and open checks that
        // its ribbon shows the product's name.
        open(main, R.id.list_related, "Vegie & Herb Liquid Food", ProductDetailFragment.class);
    }

    @Test
    public void whatToGrowsAnyChoicesSendNothingAndAvailableNowFollowsTheMonth()
    {
        MainActivity main = startMain(WhatToGrowFragment.class);
        // No gallery has been moved, so the search is not narrowed and all nine plants come back.
        assertTrue(search(main, R.id.btn_search_by_type, WhatToGrowResultsFragment.class).contains("9 plants found"));
        main.onBackPressed();
        settle();

        choose(main, R.id.gallery_climate, "Temperate");
        choose(main, R.id.gallery_plant_type, "Vegetable");
        // Ticks the available-now box, which narrows the results by the current month.
        main.findViewById(R.id.chk_available).performClick();
        List<String> results = search(main, R.id.btn_search_by_type, WhatToGrowResultsFragment.class);
        // Lettuce and carrot are sown all year in a temperate climate, tomato from August to December.
        boolean tomatoTime = LocalDate.now().getMonthValue() >= 8;
        assertTrue(results.toString(), results.contains((tomatoTime ? 3 : 2) + " plants found"));
        assertTrue(results.contains("Lettuce") && results.contains("Carrot"));
        assertEquals(tomatoTime, results.contains("Tomato"));
        main.onBackPressed();
        settle();

        ((EditText) main.findViewById(R.id.edit_name)).setText("cactus");
        // A name with no match still opens the results fragment, which then shows this message
        // instead of rows.
        assertTrue(search(main, R.id.btn_search_by_name, WhatToGrowResultsFragment.class).contains("No seeds were found."));
    }

    @Test
    public void plantInfosNameSearchOpensAPlantItsProductAndAddsItToTheShoppingList()
    {
        MainActivity main = startMain(PlantInfoFragment.class);
        ((EditText) main.findViewById(R.id.edit_name)).setText("jasmine");
        List<String> results = search(main, R.id.btn_search_by_name, PlantInfoResultsFragment.class);
        // With one result the count reads "plant", not "plants".
        assertTrue(results.toString(), results.contains("1 plant found") && results.contains("Star Jasmine"));

        open(main, android.R.id.list, "Star Jasmine", PlantDetailFragment.class);
        assertEquals("Climber", text(main, R.id.txt_growth_type));
        assertEquals("4-6 m", text(main, R.id.txt_height));
        // The banner shown on the search form is hidden on the plant's detail screen.
        assertFalse(main.findViewById(R.id.plant_file_banner).isShown());

        click(main, R.id.btn_shopping_add);
        waitFor(() -> content(main) instanceof ShoppingListFragment);
        assertTrue(shownTexts(content(main).getView()).contains("Star Jasmine"));
        main.onBackPressed();
        settle();

        // A plant's related product opens the product detail, as a seed's does in the first test.
        open(main, R.id.list_related, "Flower & Fruit Booster", ProductDetailFragment.class);
    }

    @Test
    public void plantInfosGalleryFiltersMapPopupAndPlantFileBanner()
    {
        MainActivity main = startMain(PlantInfoFragment.class);
        View banner = main.findViewById(R.id.plant_file_banner);
        // The banner shows on the Plant Info form before anything is done.
        assertTrue(banner.isShown());

        click(main, R.id.btn_where);
        // Robolectric's shadow of the application records the most recent popup, which is the one
        // btn_where opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(popup.isShowing());

        ((ViewGroup) banner).getChildAt(0).performClick();
        // The banner's first child starts an activity whose data is the web address checked below.
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals("http://plantfile.com/iplantfile-pro", site.getDataString());
        ((ViewGroup) banner).getChildAt(1).performClick();
        assertFalse(banner.isShown());

        choose(main, R.id.gallery_where, "Temperate");
        choose(main, R.id.gallery_what, "Cut Flowers");
        choose(main, R.id.gallery_growth_type, "Bulbs & Corms");
        choose(main, R.id.gallery_max_height, "0-0.5m");
        choose(main, R.id.gallery_water_usage, "Medium");
        List<String> results = search(main, R.id.btn_search_by_type, PlantInfoResultsFragment.class);
        // Five gallery choices together narrow the results to a single plant.
        assertTrue(results.toString(), results.contains("1 plant found") && results.contains("Daffodil"));
        main.onBackPressed();
        settle();

        // Back on the form, the choices stay; with growth type, height and water back to Any, they send nothing.
        choose(main, R.id.gallery_growth_type, "Any");
        choose(main, R.id.gallery_max_height, "Any");
        choose(main, R.id.gallery_water_usage, "Any");
        results = search(main, R.id.btn_search_by_type, PlantInfoResultsFragment.class);
        // Only the where and what choices still apply, which widens the results to three plants.
        assertTrue(results.toString(), results.contains("3 plants found") && results.contains("Cosmos"));
    }

    @Test
    public void productDetailShowsItsInfoAndItsButtonsFollowTheShoppingList()
    {
        MainActivity main = startMain(PlantInfoFragment.class);
        ((EditText) main.findViewById(R.id.edit_name)).setText("lemon");
        search(main, R.id.btn_search_by_name, PlantInfoResultsFragment.class);
        open(main, android.R.id.list, "Lemon", PlantDetailFragment.class);
        // Gets to a product detail by way of the Lemon plant, since products open only from a
        // related list.
        open(main, R.id.list_related, "Pest Oil Spray", ProductDetailFragment.class);
        assertEquals("Insect Control", text(main, R.id.title));
        ViewGroup infos = (ViewGroup) main.findViewById(R.id.misc_content);
        // The product shows two info blocks, and the second holds a WebView.
        assertEquals(2, infos.getChildCount());
        // The shadow WebView keeps the last HTML given to loadDataWithBaseURL, so the text can be
        // read without rendering it.
        String info = shadowOf((WebView) infos.getChildAt(1).findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        // The text is HTML, so the degree sign appears as its entity.
        assertTrue(info, info.contains("Do not spray above 32&deg;C."));

        click(main, R.id.btn_shopping_add);
        waitFor(() -> content(main) instanceof ShoppingListFragment);
        assertTrue(shownTexts(content(main).getView()).contains("Pest Oil Spray"));
        main.onBackPressed();
        settle();
        assertFalse(main.findViewById(R.id.btn_shopping_add).isShown());
        click(main, R.id.btn_shopping_remove);
        waitFor(() -> content(main) instanceof ShoppingListFragment);
        main.onBackPressed();
        settle();
        // Once the product is removed, the detail swaps back to showing add and hiding remove.
        assertTrue(main.findViewById(R.id.btn_shopping_add).isShown());
        assertFalse(main.findViewById(R.id.btn_shopping_remove).isShown());
    }

    @Test
    public void shoppingListItemsOpenTheirDetailsOrTheStoredCopy()
    {
        MainActivity main = startMain(ShoppingListFragment.class);
        // Reads seed 5's stored record through the same API path the app uses.
        RedAntAPI.SeedDetails dropped = fetch("seeds/5", RedAntAPI.SeedDetails.class);
        // A seed the catalogue no longer holds: only the stored copy is left.
        dropped.id = 4;
        dropped.name = "Beetroot";
        // ShoppingListItem.create is called with a seed, a plant and a product record, so the list
        // holds one item of each kind plus the changed seed.
        main.addToShoppingList(ShoppingListItem.create(fetch("seeds/8", RedAntAPI.SeedDetails.class)));
        main.addToShoppingList(ShoppingListItem.create(fetch("plants/210", SelvetoAPI.PlantDetails.class)));
        main.addToShoppingList(ShoppingListItem.create(fetch("products/107", RedAntAPI.ProductDetails.class)));
        main.addToShoppingList(ShoppingListItem.create(dropped));
        // Shows the list screen for the items added directly to the activity.
        main.showShoppingList(null);
        settle();

        openFromList(main, "Sunflower", SeedDetailFragment.class);
        openFromList(main, "Lemon", PlantDetailFragment.class);
        openFromList(main, "Copper Fungicide", ProductDetailFragment.class);
        // With no catalogue entry, Beetroot still opens a seed detail from the copy kept in the
        // list.
        openFromList(main, "Beetroot", SeedDetailFragment.class);
        // The copy still carries seed 5's sowing period, the same Sep-Jan that Basil's detail
        // showed in the first test.
        assertEquals("Sep-Jan", text(main, R.id.sow_temperate));
    }

    /**
     * Goes back once when a detail screen is showing. On the first call the list is already
     * showing, so no back press happens.
     */
    private static void openFromList(MainActivity main, String name, Class<? extends Fragment> detail)
    {
        if (!(content(main) instanceof ShoppingListFragment))
        {
            main.onBackPressed();
            settle();
        }
        open(main, android.R.id.list, name, detail);
    }

    /** Taps the list's row showing the name and waits for its detail screen, whose ribbon shows the name. */
    private static void open(MainActivity main, int listId, String name, Class<? extends Fragment> detail)
    {
        tapRow((ListView) main.findViewById(listId), name);
        // Waiting only on the fragment type lets the detail load asynchronously before its fields
        // are read.
        waitFor(() -> detail.isInstance(content(main)));
        settle();
        // The ribbon must show the tapped name, which proves the right item opened, not just a
        // screen of the right type.
        assertEquals(name, text(main, R.id.ribbon));
    }

    /** Picks a gallery's item by its label, as a swipe that stops on it does. */
    private static void choose(MainActivity main, int galleryId, String label)
    {
        Gallery gallery = (Gallery) main.findViewById(galleryId);
        // Takes the first item whose label equals the text exactly, comparing by the item's
        // toString.
        for (int i = 0; i < gallery.getCount(); i++)
        {
            if (gallery.getItemAtPosition(i).toString().equals(label))
            {
                gallery.setSelection(i);
                return;
            }
        }
        // A label missing from the gallery fails the test with the label that was not found.
        throw new AssertionError("no " + label);
    }

    /**
     * Clicks the search button, waits for the results fragment of the given class and returns
     * every text it shows.
     */
    private static List<String> search(MainActivity main, int button, Class<? extends Fragment> results)
    {
        click(main, button);
        waitFor(() -> results.isInstance(content(main)));
        settle();
        return shownTexts(content(main).getView());
    }

    private static String text(MainActivity main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * GETs the path with no token or body through AppTestSupport.call and maps the returned JSON
     * onto the given class with Gson.
     */
    private static <T> T fetch(String path, Class<T> type)
    {
        return new Gson().fromJson(AppTestSupport.call("GET", path, null, null), type);
    }
}
