/*
 * Tests of the garden tracker for a signed-in account: the plots grid, a plot's seeds and their
 * states, adding seeds by name or through the seed finder, planting and deleting seeds, locales,
 * the care tab, and adding a seed from its detail screen. Each test builds its data with plot(),
 * which posts plots and seeds through AppTestSupport.call with the account's token. It then opens
 * the screens with openGarden and openPlot, which answer the help dialogs. Outcomes are checked on
 * screen and by GETting the plot back. The main field is set by openGarden or startMain and read
 * by every view helper, so a screen must be opened before those helpers run.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.call;
import static au.com.obrotra.AppTestSupport.click;
import static au.com.obrotra.AppTestSupport.content;
import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.shownTexts;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.dialog.AddSeedsDialog;
import au.com.obrotra.dialog.AddToPlotCompleteDialog;
import au.com.obrotra.dialog.AddToPlotDialog;
import au.com.obrotra.dialog.CreatePlotDialog;
import au.com.obrotra.dialog.HelpDialog;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.dialog.PlantingDateDialog;
import au.com.obrotra.frag.MyGardenFragment;
import au.com.obrotra.frag.PlotDetailFragment;
import au.com.obrotra.frag.ProductDetailFragment;
import au.com.obrotra.frag.SeedDetailFragment;
import au.com.obrotra.frag.WhatToGrowFragment;
import au.com.obrotra.frag.WhatToGrowResultsFragment;

import com.google.gson.JsonObject;

import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The garden tracker, signed in: plots, a plot's seeds and their dates, and adding a seed to a garden. */
@RunWith(RobolectricTestRunner.class)
public class GardenTrackerTest
{
    /**
     * Set before each test by signIn, and its access token authorises every plot call.
     */
    private AppTestSupport.Account account;
    /**
     * Replaced by each startMain, so the helpers always read the most recently started activity.
     */
    private MainActivity main;

    @Before
    public void signIn()
    {
        account = AppTestSupport.signIn("Grower");
    }

    @Test
    public void plotsGridCreatesOpensAndDeletesPlots()
    {
        // Seeds 1 and 2 with no dates. The plot below gets four seeds.
        plot("Veg", 1, null, 2, null);
        plot("Pots", 1, null, 2, null, 3, null, 5, null);
        // OK on the help dialog goes on to the create plot dialog, which is filled in below.
        openGarden(R.id.btn_ok_with_cancel);
        // Three grid items: a null item at position 0 and the two plots.
        assertEquals(3, grid().getCount());
        assertNull(grid().getItemAtPosition(0));
        // A plot shows one picture per seed: two for Veg and four for Pots.
        assertEquals(2, images(row(grid(), "Veg")));
        assertEquals(4, images(row(grid(), "Pots")));
        type(CreatePlotDialog.class, R.id.edit_plot_name, "Herbs");
        press(CreatePlotDialog.class, R.id.btn_save);
        // Saving a new plot opens its detail straight away.
        waitFor(() -> content(main) instanceof PlotDetailFragment);
        assertEquals("Herbs", text(main.findViewById(R.id.txt_plot_name)));
        main.onBackPressed();
        settle();
        assertNotNull(row(grid(), "Herbs"));
        // Tapping the null item at position 0 opens the create plot dialog again, which is
        // cancelled.
        tap(grid(), grid().getChildAt(0));
        press(CreatePlotDialog.class, R.id.btn_cancel);

        click(main, R.id.btn_edit);
        // Edit mode shows each plot's delete button.
        assertEquals(View.VISIBLE, row(grid(), "Veg").findViewById(R.id.btn_delete).getVisibility());
        row(grid(), "Veg").findViewById(R.id.btn_delete).performClick();
        settle();
        press(MessageDialog.class, R.id.btn_ok);
        waitFor(() -> row(grid(), "Veg") == null);
        // the plots kept outlive a visit to one of them, and the next visit to the garden
        tap(grid(), row(grid(), "Pots"));
        waitFor(() -> content(main) instanceof PlotDetailFragment);
        main.onBackPressed();
        settle();
        // Still three items, the null one plus Pots and Herbs, now that Veg is gone and Herbs has
        // been added.
        assertEquals(3, grid().getCount());
        assertNull(row(grid(), "Veg"));
        // A fresh activity reloads the plots from the server, where Veg is gone too.
        openGarden(R.id.btn_cancel);
        assertNull(row(grid(), "Veg"));
    }

    @Test
    public void plotDetailShowsEachSeedsStateAndRenames()
    {
        // Seeds 1, 9 and 3 were planted 5, 20 and 100 days ago, and seed 2 has no date. Seed 10 is
        // dated 100 days ahead, and Chilli is given by name only.
        int beds = plot("Beds", 1, day(-5), 9, day(-20), 3, day(-100), 2, null, 10, day(100), "Chilli", null);
        openGarden(R.id.btn_cancel);
        openPlot("Beds", R.id.btn_cancel);
        // Tomato, planted 5 days ago, is 5 days from germination.
        assertSeed("Tomato", "planting", 1, "Germination", 5, View.INVISIBLE);
        assertSeed("Sweet Pea", "seedling", 2, "Bloom", 80, View.INVISIBLE);
        // A harvesting seed shows no countdown.
        assertSeed("Carrot", "harvesting", 3, null, 0, View.INVISIBLE);
        // Only the planned seed, with no date, shows its plant button.
        assertSeed("Lettuce", "planned", 0, null, 0, View.VISIBLE);
        // 114 days to germination: more than two digits show
        assertSeed("Pansy", "unplanted", 0, "Germination", 99, View.INVISIBLE);
        // Chilli has no catalogue id, so its row has no status panel at all.
        assertEquals(View.GONE, row(list(), "Chilli").findViewById(R.id.panel_status).getVisibility());

        View edit = main.findViewById(R.id.btn_edit);
        edit.performClick();
        // Edit mode shows a delete button even on Chilli's row.
        assertEquals(View.VISIBLE, row(list(), "Chilli").findViewById(R.id.btn_delete).getVisibility());
        edit.performClick();
        // an unchanged name leaves edit mode at once: no call to wait for
        assertEquals("Edit", text(edit));

        edit.performClick();
        EditText name = (EditText) main.findViewById(R.id.edit_plot_name);
        name.setText("");
        edit.performClick();
        // An empty name brings up this message and keeps the name field open for editing.
        assertEquals("Please enter a plot name", message());
        assertTrue(name.isEnabled());
        name.setText("Raised Beds");
        // The editor action submits the name, and both the header and the stored plot must show
        // the new name.
        name.onEditorAction(0);
        waitFor(() -> "Raised Beds".equals(text(main.findViewById(R.id.txt_plot_name))));
        assertEquals("Raised Beds", plot(beds).get("name").getAsString());
        main.onBackPressed();
        settle();
        // The grid shows the renamed plot once back.
        assertNotNull(row(grid(), "Raised Beds"));
    }

    @Test
    public void addsASeedByNameWithADateOrWithout()
    {
        int pots = plot("Pots");
        openGarden(R.id.btn_cancel);
        // OK on the plot's help dialog goes on to the add seeds dialog.
        openPlot("Pots", R.id.btn_ok_with_cancel);
        type(AddSeedsDialog.class, R.id.edit_name, "Chilli");
        press(AddSeedsDialog.class, R.id.btn_save);
        // Month index 1 is February, so the 31st is not a valid day in any year and the save is
        // refused.
        pick("31", 1, String.valueOf(LocalDate.now().getYear()));
        press(PlantingDateDialog.class, R.id.btn_save);
        assertEquals("Please select a valid date", message());
        pick(day(-3));
        press(PlantingDateDialog.class, R.id.btn_save);
        waitFor(() -> row(list(), "Chilli") != null);
        // The row shows the date in the form built by planted().
        assertEquals(planted(day(-3)), text(row(list(), "Chilli").findViewById(R.id.txt_date_planted)));

        addSeeds();
        type(AddSeedsDialog.class, R.id.edit_name, "Garlic");
        press(AddSeedsDialog.class, R.id.btn_save);
        // Cancelling the date still adds the seed, unplanted and with its plant button showing.
        press(PlantingDateDialog.class, R.id.btn_cancel);
        waitFor(() -> row(list(), "Garlic") != null);
        assertEquals(View.VISIBLE, row(list(), "Garlic").findViewById(R.id.btn_plant).getVisibility());
        assertEquals(day(-3), seed(pots, 0).get("plantedDate").getAsString());
        // Neither seed was given by its catalogue id, since both were typed by name.
        assertFalse(seed(pots, 0).has("seedId") || seed(pots, 1).has("seedId"));
    }

    @Test
    public void theSeedFinderHandsTheSeedBackToThePlot()
    {
        int herbs = plot("Herbs");
        openGarden(R.id.btn_cancel);
        openPlot("Herbs", R.id.btn_cancel);
        addSeeds();
        // Finding seeds leaves the plot for the What to Grow search form.
        press(AddSeedsDialog.class, R.id.btn_find_seeds);
        ((EditText) main.findViewById(R.id.edit_name)).setText("basil");
        click(main, R.id.btn_search_by_name);
        waitFor(() -> content(main) instanceof WhatToGrowResultsFragment);
        tap(list(), row(list(), "Basil"));
        // Tapping a result returns to the plot at once, with no wait, and shows the planting date
        // dialog.
        assertTrue(content(main) instanceof PlotDetailFragment);
        press(PlantingDateDialog.class, R.id.btn_save);
        waitFor(() -> row(list(), "Basil") != null);
        // Saving the dialog's preset date leaves Basil planting, seven days from germination.
        assertSeed("Basil", "planting", 1, "Germination", 7, View.INVISIBLE);
        // The seed is stored with Basil's catalogue id 5.
        assertEquals(5, seed(herbs, 0).get("seedId").getAsInt());
    }

    @Test
    public void plantsAPlannedSeedAndDeletesASeed()
    {
        // Seed 2 is Lettuce, planned, and seed 1 is Tomato, both without dates.
        int bed = plot("Bed", 2, null, 1, null);
        openGarden(R.id.btn_cancel);
        openPlot("Bed", R.id.btn_cancel);
        plant("Lettuce", day(-5));
        // Planted 5 days ago, Lettuce is 2 days from germination.
        assertSeed("Lettuce", "planting", 1, "Germination", 2, View.INVISIBLE);

        click(main, R.id.btn_edit);
        row(list(), "Tomato").findViewById(R.id.btn_delete).performClick();
        settle();
        assertTrue(shownTexts(AppTestSupport.dialog()).contains("Are you sure you want to delete this seed?"));
        press(MessageDialog.class, R.id.btn_ok);
        waitFor(() -> row(list(), "Tomato") == null);
        // Only Lettuce is left, now at index 0 and with the date it was planted.
        assertEquals(day(-5), seed(bed, 0).get("plantedDate").getAsString());
        assertEquals(1, plot(bed).getAsJsonArray("seeds").size());
    }

    @Test
    public void seedStatesAndPlantingDatesHoldInTurkishAndArabic()
    {
        int bed = plot("Bed", 2, null, 1, day(-5));
        // The finally block restores the default locale so later tests run under the one they
        // started with.
        Locale before = Locale.getDefault();
        try
        {
            // Under the Turkish default locale, case mapping of the letter i differs; the status
            // text must still read exactly "planting".
            Locale.setDefault(new Locale("tr"));
            openGarden(R.id.btn_cancel);
            openPlot("Bed", R.id.btn_cancel);
            assertSeed("Tomato", "planting", 1, "Germination", 5, View.INVISIBLE);

            // Under ar-EG, number formatting can use Arabic-Indic digits. Back then reopen so the
            // plot screen is rebuilt in the new locale.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            main.onBackPressed();
            settle();
            openPlot("Bed", R.id.btn_cancel);
            plant("Lettuce", day(-3));
            // The stored date must still be the ISO form that day() produces.
            assertEquals(day(-3), seed(bed, 0).get("plantedDate").getAsString());
        }
        finally
        {
            Locale.setDefault(before);
        }
    }

    @Test
    public void theCareTabListsTheSeedsProducts()
    {
        // Pots holds only Chilli, given by name, so its care tab has nothing to list.
        plot("Pots", "Chilli", null);
        plot("Bed", 1, null, 2, null, "Chilli", null);
        openGarden(R.id.btn_cancel);
        openPlot("Pots", R.id.btn_cancel);
        click(main, R.id.tab_care);
        waitFor(() -> shownTexts(list()).contains("No related products"));
        // The care tab's help dialog is closed before leaving the plot.
        press(HelpDialog.class, R.id.btn_close);
        main.onBackPressed();
        openPlot("Bed", R.id.btn_cancel);
        click(main, R.id.tab_care);
        waitFor(() -> row(list(), "Snail & Slug Pellets") != null);
        assertEquals(10, main.findViewById(R.id.radio_tabs).getBackground().getLevel());
        // Tomato's three products and Lettuce's two, after the header
        assertEquals(6, list().getCount());
        tap(list(), row(list(), "Snail & Slug Pellets"));
        waitFor(() -> content(main) instanceof ProductDetailFragment);
        // The product opens with its name on the ribbon.
        assertEquals("Snail & Slug Pellets", text(main.findViewById(R.id.ribbon)));
    }

    @Test
    public void aSeedsDetailAddsItToANewOrAnExistingPlot()
    {
        // No openGarden call here, so main is set from this seed search.
        main = AppTestSupport.startMain(WhatToGrowFragment.class);
        ((EditText) main.findViewById(R.id.edit_name)).setText("carrot");
        click(main, R.id.btn_search_by_name);
        waitFor(() -> content(main) instanceof WhatToGrowResultsFragment);
        tap(list(), row(list(), "Carrot"));
        waitFor(() -> content(main) instanceof SeedDetailFragment);

        // no plots yet: only the new plot's name
        click(main, R.id.btn_add_to_garden);
        // With no plots yet, the title over the plot list is hidden and only a new name can be
        // entered.
        assertEquals(View.GONE, view(AddToPlotDialog.class, R.id.title_add_to_garden).getVisibility());
        type(AddToPlotDialog.class, R.id.edit_plot_name, "New bed");
        press(AddToPlotDialog.class, R.id.btn_save);
        assertEquals("New bed", text(view(AddToPlotCompleteDialog.class, R.id.name)));
        press(AddToPlotCompleteDialog.class, R.id.btn_ok);

        // This plot is made through the API while the detail screen is open, and the next dialog
        // lists it.
        int back = plot("Back bed");
        click(main, R.id.btn_add_to_garden);
        AbsListView plots = (AbsListView) view(AddToPlotDialog.class, R.id.list_plots);
        tap(plots, row(plots, "Back bed"));
        assertEquals("Back bed", text(view(AddToPlotCompleteDialog.class, R.id.name)));
        // Carrot is catalogue seed 3, the same id that stood for Carrot in the plot detail test.
        assertEquals(3, seed(back, 0).get("seedId").getAsInt());
        openGarden(R.id.btn_cancel);
        // The new plot shows a single seed picture for the carrot.
        assertEquals(1, images(row(grid(), "New bed")));
    }

    /** A plot of the account's; its seeds are pairs of a catalogue id or a name, and a planting date or null. */
    private int plot(String name, Object... seeds)
    {
        JsonObject plot = new JsonObject();
        plot.addProperty("name", name);
        // The POST returns the new plot's id, and each seed is posted against it.
        int id = call("POST", "plots", account.accessToken, plot).get("id").getAsInt();
        for (int i = 0; i < seeds.length; i += 2)
        {
            JsonObject seed = new JsonObject();
            seed.addProperty("plotId", id);
            // An Integer goes in as seedId, anything else as name, and both are sent as strings.
            seed.addProperty(seeds[i] instanceof Integer ? "seedId" : "name", seeds[i].toString());
            // A null date is added as JSON null. An odd number of seed arguments fails on seeds[i
            // + 1].
            seed.addProperty("plantedDate", (String) seeds[i + 1]);
            call("POST", "plots/seeds", account.accessToken, seed);
        }
        return id;
    }

    private static String day(int fromToday)
    {
        // Returns the date in ISO yyyy-MM-dd form, the same form the server stores for planted
        // dates.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private static String planted(String day)
    {
        // Day, month and year are two digits each, on the line after "Planted".
        return "Planted\n" + LocalDate.parse(day).format(DateTimeFormatter.ofPattern("dd/MM/yy"));
    }

    /** Opens the garden tracker and answers its help with the button. */
    private void openGarden(int helpButton)
    {
        main = AppTestSupport.startMain(R.id.nav_item_garden_tracker);
        waitFor(() -> content(main) instanceof MyGardenFragment);
        press(HelpDialog.class, helpButton);
    }

    /** Opens the plot from the grid and answers its help with the button. */
    private void openPlot(String name, int helpButton)
    {
        tap(grid(), row(grid(), name));
        waitFor(() -> content(main) instanceof PlotDetailFragment);
        press(HelpDialog.class, helpButton);
    }

    /** Plants the planned seed on the day with its row's button and waits for it to show as planting. */
    private void plant(String name, String day)
    {
        row(list(), name).findViewById(R.id.btn_plant).performClick();
        settle();
        pick(day);
        press(PlantingDateDialog.class, R.id.btn_save);
        waitFor(() -> "planting".equals(text(row(list(), name).findViewById(R.id.status))));
    }

    /** Presses the seed list's "Add Seeds" row, the first after the header. */
    private void addSeeds()
    {
        // The returned row is unused; the call only lays the list out so that getChildAt(1)
        // exists.
        row(list(), "");
        ((ViewGroup) list().getChildAt(1)).getChildAt(0).performClick();
        settle();
    }

    private AbsListView grid()
    {
        return (AbsListView) main.findViewById(R.id.grid);
    }

    private AbsListView list()
    {
        return (AbsListView) main.findViewById(android.R.id.list);
    }

    /** Lays the whole list out and gives its row showing the name, or null. */
    private static View row(AbsListView list, String name)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 9000);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View shown = list.getChildAt(i).findViewById(R.id.name);
            if (shown instanceof TextView && name.equals(text(shown)))
            {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void tap(AbsListView list, View row)
    {
        // getPositionForView turns the row into its adapter position, header included, for
        // performItemClick.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /**
     * The days are split into two digit images by drawable level: 80 gives 8 and 0, and 5 gives 0
     * and 5. plantButton is the expected visibility of the plant button.
     */
    private void assertSeed(String name, String status, int icon, String until, int days, int plantButton)
    {
        View row = row(list(), name);
        assertEquals(View.VISIBLE, row.findViewById(R.id.panel_status).getVisibility());
        assertEquals(status, text(row.findViewById(R.id.status)));
        assertEquals(icon, ((ImageView) row.findViewById(R.id.icon_status)).getDrawable().getLevel());
        // The description may wrap, so its line break is compared as a space.
        assertEquals(until == null ? "" : "days until " + until, text(row.findViewById(R.id.tracker_description)).replace('\n', ' '));
        ImageView left = (ImageView) row.findViewById(R.id.tracker_digit_left);
        assertEquals(until == null ? View.GONE : View.VISIBLE, left.getVisibility());
        if (until != null)
        {
            assertEquals(days / 10, left.getDrawable().getLevel());
            assertEquals(days % 10, ((ImageView) row.findViewById(R.id.tracker_digit_right)).getDrawable().getLevel());
        }
        assertEquals(plantButton, row.findViewById(R.id.btn_plant).getVisibility());
    }

    /** The seed pictures a plot shows. */
    private static int images(View plot)
    {
        int shown = 0;
        for (int id : new int[] {R.id.row_top, R.id.row_middle, R.id.row_bottom})
        {
            ViewGroup row = (ViewGroup) plot.findViewById(id);
            for (int i = 0; i < 3; i++)
            {
                shown += row.getVisibility() == View.VISIBLE && row.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
            }
        }
        return shown;
    }

    /** The view of the dialog of the type showing, once it shows. */
    private View view(Class<? extends DialogFragment> type, int id)
    {
        // The lambda cannot assign a local, so the found view goes out through this one-element
        // array.
        View[] found = new View[1];
        // Waits until a dialog fragment of the given type is showing and its view holds the id.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f)
                && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()
                && (found[0] = f.getView().findViewById(id)) != null));
        return found[0];
    }

    private void press(Class<? extends DialogFragment> type, int id)
    {
        view(type, id).performClick();
        settle();
    }

    private void type(Class<? extends DialogFragment> type, int id, String text)
    {
        ((EditText) view(type, id)).setText(text);
    }

    /** The message dialog's text, once it shows; OK closes it. */
    private String message()
    {
        String message = text(view(MessageDialog.class, R.id.txt_message));
        press(MessageDialog.class, R.id.btn_ok);
        return message;
    }

    /**
     * GETs the stored plot with its seeds using the account's token.
     */
    private JsonObject plot(int id)
    {
        return call("GET", "plots/" + id, account.accessToken, null);
    }

    private JsonObject seed(int plot, int index)
    {
        // The index follows the order of the plot's seeds array as the server returns it.
        return plot(plot).getAsJsonArray("seeds").get(index).getAsJsonObject();
    }

    private void pick(String day)
    {
        LocalDate date = LocalDate.parse(day);
        // Day of month with no leading zero, a 0-based month and the year, as the wheels show
        // them.
        pick(String.valueOf(date.getDayOfMonth()), date.getMonthValue() - 1, String.valueOf(date.getYear()));
    }

    /** Taps the date wheels until they show the day, the month (0-11) and the year. */
    private void pick(String day, int month, String year)
    {
        turn(view(PlantingDateDialog.class, R.id.wheel_day), day);
        // Month names come from the default locale, so they follow the locale the Turkish and
        // Arabic test sets.
        turn(view(PlantingDateDialog.class, R.id.wheel_month), new DateFormatSymbols().getMonths()[month]);
        turn(view(PlantingDateDialog.class, R.id.wheel_year), year);
    }

    private static void turn(View wheel, String shown)
    {
        // Clicks the wheel until it shows the text. After 40 clicks it stops, and the assert
        // fails.
        for (int i = 0; i < 40 && !shown.equals(text(wheel)); i++)
        {
            wheel.performClick();
        }
        assertEquals(shown, text(wheel));
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }
}
