/*
 * Robolectric tests of the problem solver. The solver opens with a disclaimer and a help dialog,
 * then shows results for chosen problem and plant types or for keywords. The results lead on to
 * problem, product and question details. The expected names and counts depend on the data the test
 * server sends for each query.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.click;
import static au.com.obrotra.AppTestSupport.content;
import static au.com.obrotra.AppTestSupport.dialog;
import static au.com.obrotra.AppTestSupport.press;
import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.shownTexts;
import static au.com.obrotra.AppTestSupport.startMain;
import static au.com.obrotra.AppTestSupport.tapRow;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.frag.ProblemDetailFragment;
import au.com.obrotra.frag.ProblemSolverFragment;
import au.com.obrotra.frag.ProblemSolverResultsFragment;
import au.com.obrotra.frag.ProductDetailFragment;
import au.com.obrotra.frag.QuestionDetailFragment;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProblemsTest
{
    /** Opens the problem solver, passing its disclaimer and help as the user chooses. */
    private static MainActivity openSolver(boolean hideDisclaimer, boolean hideHelp)
    {
        // The disclaimer comes first, then the help; press acts on whichever dialog is showing.
        MainActivity main = startMain(ProblemSolverFragment.class);
        assertTrue(shownTexts(dialog()).contains("Disclaimer"));
        if (hideDisclaimer)
        {
            press(R.id.chk_dont_show);
        }
        press(R.id.btn_ok);
        assertTrue(shownTexts(dialog()).contains("Problem Solver"));
        if (hideHelp)
        {
            press(R.id.chk_dont_show);
        }
        press(R.id.btn_ok);
        // Both dialogs are gone, so the solver itself is in front.
        assertNull(dialog());
        return main;
    }

    /**
     * Clicks each type button in order, then Go, and returns the texts shown on the results
     * screen.
     */
    private static List<String> go(MainActivity main, int... buttons)
    {
        for (int button : buttons)
        {
            click(main, button);
        }
        click(main, R.id.btn_go);
        waitFor(() -> content(main) instanceof ProblemSolverResultsFragment);
        return shownTexts(content(main).getView());
    }

    @Test
    public void browsingByTypeOpensAProblemAndItsProduct()
    {
        MainActivity main = openSolver(false, false);
        List<String> shown = go(main, R.id.btn_fruits);
        // Passing shown.toString() as the message prints every text found if the check fails.
        assertTrue(shown.toString(), shown.contains("2 issues found") && shown.contains("Aphids") && shown.contains("Citrus Leaf Miner"));

        tapRow(((ProblemSolverResultsFragment) content(main)).getListView(), "Citrus Leaf Miner");
        waitFor(() -> content(main) instanceof ProblemDetailFragment);
        shown = shownTexts(content(main).getView());
        assertTrue(shown.toString(), shown.contains("Citrus Leaf Miner") && shown.contains("Silvery trails in new citrus leaves."));
        // its single group of products is open by itself
        ExpandableListView related = (ExpandableListView) main.findViewById(R.id.list_related);
        // A problem with only one product group opens that group without a tap.
        assertTrue(related.isGroupExpanded(0));
        // Index 1 is the text after the group heading, which is the first product under the open
        // group.
        String product = shownTexts(related).get(1);
        tapRow(related, product);
        waitFor(() -> content(main) instanceof ProductDetailFragment);
        assertTrue(shownTexts(content(main).getView()).contains(product));
    }

    @Test
    public void aProblemWithoutRelatedProductsShowsWithoutThem()
    {
        // JSON with no related products and an empty image object builds the problem directly,
        // without a search.
        RedAntAPI.ProblemDetails problem = new Gson().fromJson(
                "{\"id\":40,\"name\":\"Powdery Mildew\",\"description\":\"White powder on the leaves.\",\"image_url\":{}}",
                RedAntAPI.ProblemDetails.class);
        // frag_class names the screen MainActivity opens, and params hands it the problem.
        MainActivity main = startMain(new Intent().putExtra("frag_class", ProblemDetailFragment.class.getName()).putExtra("params", problem));
        assertTrue(shownTexts(content(main).getView()).contains("Powdery Mildew"));
        // With no related products, the whole related panel is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.panel_related).getVisibility());
    }

    @Test
    public void keywordSearchListsProblemsThenExpertResponses()
    {
        MainActivity main = openSolver(false, false);
        ((EditText) main.findViewById(R.id.edit_keywords)).setText("sticky");
        click(main, R.id.btn_search_by_keyword);
        waitFor(() -> content(main) instanceof ProblemSolverResultsFragment);
        List<String> shown = shownTexts(((ProblemSolverResultsFragment) content(main)).getListView());
        int problem = shown.indexOf("Aphids"), title = shown.indexOf("Expert responses"), question = shown.indexOf("Sticky leaves on my tomato plants");
        // Problems come first, then the "Expert responses" heading, then matching questions.
        assertTrue(shown.toString(), problem >= 0 && problem < title && title < question);
        // One result uses the singular "issue".
        assertTrue(shown.contains("1 issue found"));

        tapRow(((ProblemSolverResultsFragment) content(main)).getListView(), "Sticky leaves on my tomato plants");
        waitFor(() -> content(main) instanceof QuestionDetailFragment);
        shown = shownTexts(content(main).getView());
        // The question screen shows the question's heading and the expert's answer.
        assertTrue(shown.toString(), shown.contains("Ian's Question") && shown.contains("Aphids leave honeydew. Spray pest oil."));
    }

    @Test
    public void disclaimerAndHelpShowUntilDontShowIsTicked()
    {
        openSolver(false, false);
        // The second open ticks don't-show in both dialogs, so the third start shows neither.
        openSolver(true, true);
        startMain(ProblemSolverFragment.class);
        assertNull(dialog());
    }

    @Test
    public void goNeedsATypeAndSendsTheTypesChosen()
    {
        MainActivity main = openSolver(false, false);
        click(main, R.id.btn_go);
        // Go with nothing chosen stays on the solver and shows this prompt.
        assertTrue(shownTexts(dialog()).contains("Please select a problem type and/or plant type"));
        press(R.id.btn_ok);

        // one choice per group: lawns replaces fruit trees; no disease of lawns
        assertTrue(go(main, R.id.btn_fruits, R.id.btn_lawns, R.id.btn_diseases).contains("No issues were found."));
        main.onBackPressed();
        settle();
        // the choices stay ticked on return
        List<String> shown = go(main, R.id.btn_ornamentals);
        assertTrue(shown.toString(), shown.contains("2 issues found") && shown.contains("Powdery Mildew") && shown.contains("Black Spot"));
        main.onBackPressed();
        settle();
        // Pests replaces diseases, giving ornamentals plus pests.
        shown = go(main, R.id.btn_pests);
        assertTrue(shown.toString(), shown.contains("2 issues found") && shown.contains("Aphids") && shown.contains("Snails & Slugs"));

        // A new solver starts with nothing ticked, so only weeds is sent.
        shown = go(openSolver(false, false), R.id.btn_weeds);
        assertTrue(shown.toString(), shown.contains("3 issues found") && shown.contains("Moss on Paths"));
    }

    @Test
    public void problemDetailKeepsOneGroupOpenAndHidesMissingProducts()
    {
        MainActivity main = openSolver(false, false);
        go(main, R.id.btn_fruits);
        tapRow(((ProblemSolverResultsFragment) content(main)).getListView(), "Aphids");
        waitFor(() -> content(main) instanceof ProblemDetailFragment);
        ExpandableListView related = (ExpandableListView) main.findViewById(R.id.list_related);
        assertEquals(3, related.getExpandableListAdapter().getGroupCount());
        // With three groups, none opens by itself.
        assertFalse(related.isGroupExpanded(0));
        tapRow(related, "For Vegetables");
        tapRow(related, "For Fruit trees");
        // Opening another group closes the open one, so only group 2 stays open.
        assertFalse(related.isGroupExpanded(0));
        assertTrue(related.isGroupExpanded(2));

        main.onBackPressed();
        settle();
        // The second back returns from the results to the solver, whose choices are still ticked.
        main.onBackPressed();
        settle();
        // Lawns replaces the ticked fruits, and pests is added to the type choice.
        go(main, R.id.btn_lawns, R.id.btn_pests);
        tapRow(((ProblemSolverResultsFragment) content(main)).getListView(), "Curl Grub");
        waitFor(() -> content(main) instanceof ProblemDetailFragment);
        // Curl Grub's products are missing, so the related panel is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.panel_related).getVisibility());
    }
}
