/*
 * Shows the search results as a list of problems, which may be followed by expert-answered
 * questions, with a count of problems in the header. It expects its argument array to hold every
 * Problem before any Question. From that it counts issues and places one "Expert responses" title
 * row where the questions begin. The adapter picks one of three row layouts per item, and
 * tweakView fills in problem images and symptoms. A row click records the row for animateOut and
 * opens a problem (after a details request) or a question (directly). animateOut then animates
 * that row out while the other rows fade.
 */
package au.com.obrotra.frag;

import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.widget.SmartAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class ProblemSolverResultsFragment extends BaseFragment<JsonAPI.Response[]> implements View.OnClickListener {

    public ProblemSolverResultsFragment() {
        super(R.layout.frag_problem_solver_results_empty, R.layout.frag_problem_solver_results_header, R.layout.frag_problem_solver_results_footer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        JsonAPI.Response[] responses = getArgs();
        // The count is the index of the first Question, or the whole length if there is none. For
        // example, three problems followed by two questions gives 3.
        int count = getArgs().length;
        for (int i = 0; i < responses.length; i++) {
            if (responses[i] instanceof RedAntAPI.Question) {
                count = i;
                break;
            }
        }
        ((TextView) view.findViewById(R.id.txt_num_issues)).setText(getResources().getQuantityString(R.plurals.num_issues, count, count));

        view.findViewById(R.id.btn_garden_forum).setOnClickListener(this);
    }

    @Override
    protected ListAdapter createListAdapter(BaseActivity activity) {
        ArrayList<JsonAPI.Response> issues = new ArrayList<>(Arrays.asList(getArgs()));
        for (int i = 0; i < issues.size(); i++) {
            // Adds the heading once, just before the first question. For example, [P, P, Q, Q]
            // becomes [P, P, Title, Q, Q]. The break also stops the loop from revisiting the
            // shifted list.
            if (issues.get(i) instanceof RedAntAPI.Question) {
                // TODO translations
                RedAntAPI.Title titleAnswers = new RedAntAPI.Title();
                titleAnswers.title = "Expert responses";
                issues.add(i, titleAnswers);
                break;
            }
        }

        // The layout array is indexed by getItemViewType below: 0 problem, 1 title, 2 question.
        // The object array pairs each item field name with the view id it is bound to.
        SmartAdapter<JsonAPI.Response> adapter = createListAdapter(activity, issues.toArray(new JsonAPI.Response[issues.size()]),
                new int[] {R.layout.list_item_problem, R.layout.list_item_title, R.layout.list_item_question},
                new Object[] {"name", R.id.name, "image_url", R.id.image, "description", R.id.description, "title", R.id.title, "answer", R.id.answer});
        adapter.setViewCustomiser(adapter.new ViewCustomiser() {
            @Override
            public int getItemViewType(int position, JsonAPI.Response item) {
                if (item instanceof RedAntAPI.Question) {
                    return 2;
                } else if (item instanceof RedAntAPI.Title) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public View tweakView(int position, JsonAPI.Response item, View view) {
                if (item instanceof RedAntAPI.Problem) {
                    RedAntAPI.Problem problem = (RedAntAPI.Problem) item;
                    // Problems load their small image here by hand. When symptoms are present,
                    // they replace the bound description text.
                    ImageLoader.getInstance().displayImage(problem.image_url.small, (ImageView) view.findViewById(R.id.image));
                    if (problem.symptoms != null) {
                        ((TextView)view.findViewById(R.id.description)).setText(problem.symptoms);
                    }
                }
                return view;
            }
        });
        return adapter;
    }

	private View clickedItem;

    @Override
    public ViewPropertyAnimator animateOut() {
        // Takes the clicked row and clears the field, so the exit animation applies to one click
        // only. With no clicked row it returns null.
        final View clickedItem = this.clickedItem;
        this.clickedItem = null;
        if (clickedItem == null) return null;

        getView().findViewById(R.id.misc_content).animate().setDuration(ANIM_TIME).alpha(0);
        ListView listView = getListView();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child != clickedItem) {
                child.animate().setDuration(ANIM_TIME).alpha(0);
            }
        }

        Rect r = new Rect();
        listView.getLocalVisibleRect(r);
        // Moves the row so its top sits just under the title bar. For example, y=400, r.top=0 and
        // title_height=56 give translationY -344, which puts the row at 56.
        ObjectAnimator anim = ObjectAnimator.ofFloat(clickedItem, "translationY", 0, -clickedItem.getY() + r.top + getResources().getDimension(R.dimen.title_height));
        anim.setDuration(ANIM_TIME);
        anim.start();

        // The flip starts 200 ms late so the slide is under way first. This animator is the one
        // returned to the caller.
        return clickedItem.animate().setDuration(ANIM_TIME).setStartDelay(200).rotationY(90).setInterpolator(new AccelerateInterpolator());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Recorded before the type check, so any row, including the title row, becomes the row
        // animateOut uses.
        clickedItem = v;
        Object item = v.getTag(R.id.TAG_ITEM);
        System.err.println("LOOKING UP ISSUE "+item);
        if (item instanceof RedAntAPI.Problem) {
            redant().getProblemDetails(((RedAntAPI.Problem) item).id, new ProblemDetailFragment());
        } else if (item instanceof RedAntAPI.Question) {
            // Questions already carry their answer, so no request is made. The item is passed on
            // with a null error.
            new QuestionDetailFragment().onResponse(getBaseActivity(), (RedAntAPI.Question) item, null);
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_garden_forum:
			getMainActivity().showChat(null);
			break;
		}
	}
}
