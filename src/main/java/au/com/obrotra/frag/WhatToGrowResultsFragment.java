package au.com.obrotra.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.obrotra.BaseActivity;
import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;

/**
 * Lists the seeds What to Grow found; the args may be null, which counts as zero seeds. With a
 * target fragment, a tapped seed is handed back to it, otherwise the seed's details open.
 */
public class WhatToGrowResultsFragment extends BaseFragment<RedAntAPI.Product[]> {

    public WhatToGrowResultsFragment() {
        super(R.layout.frag_what_to_grow_results_empty, R.layout.frag_what_to_grow_results_header);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Null args count as zero seeds. The count is passed twice, once to pick the plural form
        // and once as the format argument, so 2 seeds read "2 plants found".
        int numSeeds = getArgs() == null ? 0 : getArgs().length;
        ((TextView) view.findViewById(R.id.txt_num_plants)).setText(getResources().getQuantityString(R.plurals.num_plants, numSeeds, numSeeds));
    }

    @Override
    protected ListAdapter createListAdapter(BaseActivity activity) {
        // Each product field is paired with the id of the view that shows it. The pairs run name,
        // id, name, id.
        return createListAdapter(activity, getArgs(), R.layout.list_item_product, new Object[] {
                "name", R.id.name,
                "image_url", R.id.image,
                "variety", R.id.variety,
                "description", R.id.description});
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The seed is read from the row's tag rather than looked up by position.
        RedAntAPI.Product seed = (RedAntAPI.Product) v.getTag(R.id.TAG_ITEM);
        Fragment target = getTargetFragment();
        if (target == null) {
            redant().getSeedDetails(seed.id, new SeedDetailFragment());
        } else {
            // The seed goes back under the "seed" extra with the finder's request code. The result
            // is delivered before popping, and both the results and the finder that opened them are
            // popped, so the target shows again.
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("seed", seed));
            // Two pops remove this list and the finder under it, so the target fragment is on top
            // again.
            getFragmentManager().popBackStack();
            getFragmentManager().popBackStack();
        }
    }
}
