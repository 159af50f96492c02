/*
 * Runs the problem-search screen, which has two ways to look up garden problems: by a problem type
 * and/or a plant type chosen from two radio groups, or by free-text keywords. onClick turns the
 * selection into server strings through the two enums and calls redant(). One of two response
 * handlers then passes the results to a new ProblemSolverResultsFragment. The keyword path chains
 * a problem search and a question search and merges them, problems first. When the activity is
 * created, a disclaimer is shown once, or the help dialog is shown instead.
 */
package au.com.obrotra.frag;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.dialog.HelpDialog;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.widget.DeepRadioGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ProblemSolverFragment extends BaseFragment implements View.OnClickListener, DeepRadioGroup.OnCheckedChangeListener {

    /**
     * The button ids are listed in the same order as the ProblemType constants; onClick uses each
     * id's position as the enum ordinal, so reordering either one changes the mapping.
     */
    private int[] problemTypeButtons = new int[] {R.id.btn_diseases, R.id.btn_pests, R.id.btn_weeds};
    /**
     * The order must match the PlantType constants, as in the problem list above.
     */
    private int[] plantTypeButtons = new int[] {R.id.btn_vegetables, R.id.btn_outdoor, R.id.btn_lawns, R.id.btn_fruits, R.id.btn_ornamentals};

    private View btnGo;
    private DeepRadioGroup radioPlant, radioProblem;
    private EditText editKeywords;

    /**
     * Stays null until the first onActivityCreated reads the preference. Later calls on the same
     * instance skip the preference and go straight to help.
     */
    private Boolean hideDisclaimer;

	private HelpDialog help;

    public ProblemSolverFragment() {
        super(R.layout.frag_problem_solver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editKeywords = (EditText) view.findViewById(R.id.edit_keywords);
        view.findViewById(R.id.btn_search_by_keyword).setOnClickListener(this);

        btnGo = view.findViewById(R.id.btn_go);
        btnGo.setOnClickListener(this);

        radioPlant = (DeepRadioGroup) view.findViewById(R.id.radio_plant);
        radioProblem = (DeepRadioGroup) view.findViewById(R.id.radio_problem);

        radioProblem.setOnCheckedChangeListener(this);
        radioPlant.setOnCheckedChangeListener(this);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // First run: if the preference is unset or false, show the disclaimer. One callback
        // records hide_disclaimer as true and the other shows help. Otherwise help is shown
        // directly.
        if (hideDisclaimer == null) {
            hideDisclaimer = prefs().getBoolean("hide_disclaimer", false);
            if (!hideDisclaimer) {
                MessageDialog.showOnce(getBaseActivity(), "The Yates Problem Solver provides general solutions to a range of garden problems. Please read the full label instructions to ensure the product suits your specific purpose.",
                        "Disclaimer", null, () -> prefs().edit().putBoolean("hide_disclaimer", true).apply(), () -> showHelp());
            } else {
                showHelp();
            }
        } else {
            showHelp();
        }
	}

    private void showHelp() {
        // Caching the dialog means help is shown at most once per fragment instance, however many
        // times this is reached.
        if (help == null) {
            help = HelpDialog.showOnce(getBaseActivity(), "Problem Solver", R.drawable.help_problem_solver, null);
        }
    }

    private enum ProblemType {Disease, Insect_Pest, Weed;
        // value used in server requests
        @Override
        public String toString() {
            // The underscore becomes a space, so Insect_Pest is sent as "Insect Pest" and Disease
            // is sent unchanged.
            return super.toString().replace('_', ' ');
        }
    }

    private enum PlantType {Vegetables, Outdoor_Areas("Outdoor areas"), Lawns, Fruit_Trees("Fruit trees"), Ornamentals("Flowers & Ornamentals");
        private String serverString;

        PlantType() {
            this(null);
        }

        PlantType(String serverString) {
            this.serverString = serverString;
        }

        @Override
        // value used in server requests
        public String toString() {
            // Constants built without a string send their name, e.g. Vegetables. The others send
            // the given text, e.g. Outdoor_Areas sends "Outdoor areas".
            return serverString ==  null ? name() : serverString;
        }
    }

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_go:
                int checkedRadioIdProblem = radioProblem.getCheckedRadioButtonId();
    			int checkedRadioIdPlant = radioPlant.getCheckedRadioButtonId();

                // A negative id means nothing is checked, giving null. Otherwise the id's index in
                // the button array selects the enum constant; for example, btn_pests at index 1
                // gives Insect_Pest.
                ProblemType problemType = checkedRadioIdProblem < 0 ? null : ProblemType.values()[ArrayUtils.indexOf(problemTypeButtons, checkedRadioIdProblem)];
                PlantType plantType = checkedRadioIdPlant < 0 ? null : PlantType.values()[ArrayUtils.indexOf(plantTypeButtons, checkedRadioIdPlant)];

                // At least one selection is required. The one left unselected is sent to
                // browseProblems as null.
                if (plantType == null && problemType == null) {
                    MessageDialog.show(getBaseActivity(), "Please select a problem type and/or plant type");
                } else {
                    redant().browseProblems(plantType == null ? null : plantType.toString(), problemType == null ? null : problemType.toString(), problemHandler);
                }
                break;
            case R.id.btn_search_by_keyword:
                redant().findProblems(editKeywords.getText().toString(), keywordHandler);
                break;
        }
    }

    private JsonAPI.ResponseHandler<RedAntAPI.Problem[]> problemHandler = (activity, response, error) -> {
            if (!handleError(activity, error)) {
                new ProblemSolverResultsFragment().onResponse(activity, response, error);
            }
    };

    private JsonAPI.ResponseHandler<RedAntAPI.Problem[]> keywordHandler = new JsonAPI.ResponseHandler<RedAntAPI.Problem[]>() {
        @Override
        public void onResponse(BaseActivity activity, RedAntAPI.Problem[] problems, Throwable error) {
            if (!handleError(activity, error)) {
                // The keyword text is read again from the field here, not saved from the first
                // request, so an edit made in between changes the question search.
                redant().findQuestions(editKeywords.getText().toString(), null, (activity2, questions, error2) -> {
                    if (!handleError(activity2, error2)) {
                        // Problems go first and questions after. The results fragment relies on
                        // this order: it counts issues up to the first Question and puts its
                        // heading there.
                        ArrayList<JsonAPI.Response> list = new ArrayList<>(Arrays.asList(problems));
                        list.addAll(Arrays.asList(questions));
                        new ProblemSolverResultsFragment().onResponse(activity2, list.toArray(new JsonAPI.Response[list.size()]), error2);
                    }
                });

            }
        }
    };

	@Override
	public void onCheckedChanged(DeepRadioGroup group, int checkedId) {
        // Scroll the Go button into view
        System.err.println("check change");
        // Runs on every change in either group so that the Go button is brought on screen after a
        // choice.
        Rect outRect = new Rect();
        btnGo.getHitRect( outRect );
        btnGo.requestRectangleOnScreen( outRect );
	}
}
