/*
 * Garden forum entry screen showing a grid of topics and a keyword search box. Searching by
 * keyword or tapping a topic creates a GardenForumResultsFragment, gives it the keyword or topic
 * id for fetching later pages, and passes it as the response handler for the first request.
 */
package au.com.obrotra.frag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.dialog.HelpDialog;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.widget.SmartAdapter;

public class GardenForumLandingFragment extends BaseFragment<RedAntAPI.Topic[]> implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private EditText editKeywords;
    private HelpDialog help;
    private SmartAdapter<RedAntAPI.Topic> adapter;
    private GridView grid;

    public GardenForumLandingFragment() {
        super(R.layout.frag_garden_forum_landing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editKeywords = (EditText) view.findViewById(R.id.edit_keywords);
        view.findViewById(R.id.btn_search_by_keyword).setOnClickListener(this);
        grid = (GridView) view.findViewById(R.id.grid_topics);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binds each Topic's "name" property to the grid item's name view.
        adapter = createListAdapter(getBaseActivity(), getArgs(), R.layout.grid_item_topic, "name", R.id.name);
        grid.setAdapter(adapter);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT)); // remove rectangular highlights
        adapter.setViewCustomiser(adapter.new ViewCustomiser() {
            @Override
            public View tweakView(int position, RedAntAPI.Topic topic, View convertView) {
                ((TextView) convertView.findViewById(R.id.name)).getCompoundDrawables()[0].setLevel(topic.id);
                return convertView;
            }
        });
        grid.setOnItemClickListener(this);

        if (help == null) {
            help = HelpDialog.showOnce(getBaseActivity(), "Garden Forum - Answer Search", R.drawable.help_garden_forum_landing, null);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_search_by_keyword) {
            GardenForumResultsFragment fragment = new GardenForumResultsFragment();
            String keyword = editKeywords.getText().toString();
            // A keyword that is blank after trimming shows an error. Otherwise the untrimmed text
            // is both stored on the results fragment and sent.
            if (TextUtils.isEmpty(keyword.trim())) {
                MessageDialog.show(getBaseActivity(), "Please enter a keyword", "Error");
            } else {
                // Stored before the request so that later pages repeat the same keyword search.
                fragment.setKeywords(keyword);
                redant().findQuestions(keyword, null, fragment);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GardenForumResultsFragment fragment = new GardenForumResultsFragment();
        int topicId = adapter.getItem(position).id;
        // A non-null topic id makes the results fragment page through browseQuestions rather than
        // findQuestions.
        fragment.setTopicId(topicId);
        redant().browseQuestions(topicId, null, fragment);
    }
}
