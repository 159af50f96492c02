/*
 * Shows one expert-answered question: the submitter's name in the ribbon, then the title, answer
 * and image from the argument. The entry animation matches the product detail screen. An item
 * click reads a Product from the row tag and requests its details with a new ProductDetailFragment
 * as the handler.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;

import com.nostra13.universalimageloader.core.ImageLoader;

public class QuestionDetailFragment extends BaseFragment<RedAntAPI.Question> implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RedAntAPI.Question question;

    public QuestionDetailFragment() {
        super(R.layout.frag_question_detail);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field as well as being read from the arguments.
        question = getArgs();
        System.err.println("Question: "+question);

        ((TextView)view.findViewById(R.id.ribbon)).setText(question.submitter + "'s Question");
        ((TextView)view.findViewById(R.id.question)).setText(question.title);
        ((TextView)view.findViewById(R.id.answer)).setText(question.answer);
        ImageLoader.getInstance().displayImage(question.image_url, (ImageView) view.findViewById(R.id.image));
    }
    
	@Override
	public ViewPropertyAnimator animateIn() {
        View view = getView();
		DecelerateInterpolator interpolator = new DecelerateInterpolator();

		View titleLayout = view.findViewById(R.id.title);
		titleLayout.setAlpha(0);
		titleLayout.animate().alpha(1);

		View ribbonLayout = view.findViewById(R.id.ribbon);
		ribbonLayout.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
		ribbonLayout.animate().translationX( 0 );

		View panelLayout = view.findViewById(R.id.panel);
		panelLayout.setRotationY(-90);
		panelLayout.animate().rotationY(0);

		View contentLayout = view.findViewById(R.id.misc_content);
		// The content starts half a screen height below its place. Only this animator has the set
		// duration and interpolator, and it is the one returned.
		contentLayout.setTranslationY( getResources().getDisplayMetrics().heightPixels/2 );
		return contentLayout.animate().translationY(0).setDuration(ANIM_TIME).setInterpolator(interpolator);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's tag is expected to hold a Product. Its id is the key for the details request.
        RedAntAPI.Product product = (RedAntAPI.Product) view.getTag(R.id.TAG_ITEM);
        redant().getProductDetails(product.id, new ProductDetailFragment());
    }

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
