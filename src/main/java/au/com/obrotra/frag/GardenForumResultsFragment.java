/*
 * Lists garden forum questions from the arguments and pages in more as the user scrolls. onHeaders
 * reads the paging headers into currentPage and totalPages, and when the last row is bound,
 * loadMoreData requests the next page with the same keywords or topic. MoreDataHandler then
 * appends the new page to both the arguments and the adapter. Tapping a row records it for
 * animateOut and opens QuestionDetailFragment by passing the question to it as if it had come back
 * from the server.
 */
package au.com.obrotra.frag;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.widget.SmartAdapter;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class GardenForumResultsFragment extends BaseFragment<RedAntAPI.Question[]> implements View.OnClickListener,
        JsonAPI.HeaderHandler<RedAntAPI.Question[]> {
    /**
     * Values of the response's paging headers; each is null when its header was missing.
     */
    private Integer totalPages, totalEntries, perPage, currentPage;
    /**
     * The tapped row, read and cleared by animateOut.
     */
    private View clickedItem;
    /**
     * Non-null while a next-page request is pending; null allows the next load.
     */
    private JsonAPI.HeaderHandler moreDataHandler;
    private SmartAdapter<RedAntAPI.Question> adapter;
    private String keywords;
    /**
     * Chooses the paging request: null repeats the keyword search, otherwise the topic is browsed.
     */
    private Integer topicId;

    public GardenForumResultsFragment() {
        super(R.layout.frag_garden_forum_results_empty, R.layout.frag_garden_forum_results_header);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The footer with the forum button and the list's fading edge are only set up when there
        // is at least one result.
        if (getArgs() != null && getArgs().length > 0) {
            View view = getView();
            LinearLayout listHolder = (LinearLayout) view.findViewById(R.id.list_holder);
            View.inflate(getActivity(), R.layout.frag_garden_forum_results_footer, listHolder);
            View gardenForumBtn = view.findViewById(R.id.btn_garden_forum);
            gardenForumBtn.setOnClickListener(this);

            ListView list = (ListView) view.findViewById(android.R.id.list);
            // For example, a fading edge of densityDpi/8 pixels is 60 px at 480 dpi, about an
            // eighth of an inch.
            list.setFadingEdgeLength(getResources().getDisplayMetrics().densityDpi / 8);
            // A transparent cache colour hint keeps the list from drawing a solid colour behind
            // rows while scrolling.
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setVerticalFadingEdgeEnabled(true);
        }
    }

    @Override
    protected ListAdapter createListAdapter(BaseActivity activity) {
        // Maps the Question properties "answer", "title" and "image_url" to the views with the
        // matching ids in each row.
        adapter = createListAdapter(activity, getArgs(), R.layout.list_item_question, "answer", R.id.answer, "title",
                R.id.title, "image_url", R.id.image);
        adapter.setViewCustomiser(adapter.new ViewCustomiser() {
            @Override
            public View tweakView(int position, RedAntAPI.Question question, View convertView) {
                // fetch the next page once the last item is shown
                if (moreDataHandler == null && question != null && question == adapter.getItem(adapter.getCount() - 1)
                        && currentPage != null && totalPages != null && currentPage < totalPages) {
                    // Loads the next page when the last item is bound. moreDataHandler being
                    // non-null means a request is in flight, which stops duplicate loads. Without
                    // both paging headers no further page is loaded.
                    loadMoreData();
                }
                return super.tweakView(position, question, convertView);
            }
        });
        return adapter;
    }

    @Override
    public ViewPropertyAnimator animateOut() {
        // Reading and clearing clickedItem means a later transition does not reuse a stale row.
        // When nothing was tapped, null is returned.
        final View clicked = clickedItem;
        clickedItem = null;
        if (clicked == null) {
            return null;
        } else {
            View view = getView().findViewById(R.id.misc_content);
            ListView list = getListView();

            view.animate().setDuration(ANIM_TIME).alpha(0);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child != clicked) {
                    child.animate().setDuration(ANIM_TIME).alpha(0);
                }
            }

            Rect r = new Rect();
            list.getLocalVisibleRect(r);

            // Slides the tapped row so its top sits title_height below the list's visible top. For
            // example, with y=400, r.top=0 and a 56 px title, translationY becomes −344.
            ObjectAnimator anim = ObjectAnimator.ofFloat(clicked, "translationY",
                    new float[]{0, -clicked.getY() + r.top + getResources().getDimension(R.dimen.title_height)});
            anim.setDuration(ANIM_TIME).start();

            // After 200 ms the row turns 90° about its Y axis until it is edge-on. The animator is
            // returned to the caller.
            return clicked.animate().setDuration(ANIM_TIME).setStartDelay(200).rotationY(90)
                    .setInterpolator(new AccelerateInterpolator());
        }
    }

    @Override
    public void onListItemClick(ListView list, View item, int position, long id) {
        // Set before the detail fragment is opened so animateOut can find the row.
        clickedItem = item;
        RedAntAPI.Question question = (RedAntAPI.Question) item.getTag(R.id.TAG_ITEM);
        System.err.println("LOOKING UP ISSUE " + question);
        // Feeds the row's Question, taken from its TAG_ITEM tag, through the detail fragment's
        // normal response path with a null error.
        new QuestionDetailFragment().onResponse(getBaseActivity(), question, null);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_garden_forum) {
            getMainActivity().showChat(null);
        }
    }

    @Override
    public void onHeaders(Map<String, List<String>> headers) {
        System.err.println("RECEIVED HEADERS " + headers);
        // Each header takes its first value; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException. This runs for the first page and, through MoreDataHandler, for
        // each later one.
        totalPages = headers.containsKey("Total-Pages") ? Integer.valueOf(headers.get("Total-Pages").get(0)) : null;
        totalEntries = headers.containsKey("Total-Entries") ? Integer.valueOf(headers.get("Total-Entries").get(0)) : null;
        perPage = headers.containsKey("Per-Page") ? Integer.valueOf(headers.get("Per-Page").get(0)) : null;
        currentPage = headers.containsKey("Current-Page") ? Integer.valueOf(headers.get("Current-Page").get(0)) : null;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    private void loadMoreData() {
        // Assigned before the request so that rows bound meanwhile do not start a second load.
        moreDataHandler = new MoreDataHandler();
        if (topicId == null) {
            // Asks for the page after the current one; for example, Current-Page 2 with
            // Total-Pages 5 requests page 3.
            redant().findQuestions(keywords, currentPage + 1, moreDataHandler);
        } else {
            redant().browseQuestions(topicId, currentPage + 1, moreDataHandler);
        }
    }

    /**
     * Handles a next-page response, sending its headers to the fragment so that currentPage moves
     * forward.
     */
    private class MoreDataHandler implements JsonAPI.HeaderHandler<RedAntAPI.Question[]> {
        @Override
        public void onHeaders(Map<String, List<String>> headers) {
            GardenForumResultsFragment.this.onHeaders(headers);
        }

        @Override
        public void onResponse(BaseActivity activity, RedAntAPI.Question[] result, Throwable error) {
            // The results are only appended when handleError returns false.
            if (!handleError(activity, error)) {
                if (result.length > 0) {
                    // Arguments and adapter are both extended so that later paging and row lookups
                    // see the whole list.
                    setArgs(ArrayUtils.addAll(getArgs(), result));
                    for (RedAntAPI.Question question : result) {
                        adapter.add(question);
                    }
                    // Cleared so that binding the new last row can load the next page.
                    moreDataHandler = null;
                }
            }
            Log.e("MORE", "MORE DATA ARRIVED " + error + " " + result);
        }

    }
}
