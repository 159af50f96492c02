/*
 * Fills a two-line "must log in" screen from a string-array resource whose id is the fragment
 * argument. The first entry is the title and the second is the message, so the array needs at
 * least two entries.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import au.com.obrotra.R;

public class NotLoggedInFragment extends BaseFragment<Integer> {
  
  public NotLoggedInFragment() {
    super(R.layout.frag_not_logged_in);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    String[] strs = getResources().getStringArray(getArgs());
    ((TextView)view.findViewById(R.id.txt_title)).setText(strs[0]);
    ((TextView)view.findViewById(R.id.txt_must_log_in)).setText(strs[1]);
  }
}
