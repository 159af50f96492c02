/*
 * Form for asking the garden forum a question. The user picks a topic from a spinner filled with
 * the Topic arguments, types the question and can attach a photo. The photo's Uri is kept in
 * photoUri, and onViewCreated shows either the add-photo button or the photo panel depending on
 * it. On submit, the photo content is read fully into memory and sent with the topic id and the
 * question text through redant().createQuestion. A GardenForumCompleteFragment handles the
 * response.
 */
package au.com.obrotra.frag;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import au.com.obrotra.R;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.dialog.HelpDialog;
import au.com.obrotra.widget.SmartAdapter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class GardemForumSubmitFragment extends BaseFragment<RedAntAPI.Topic[]> implements View.OnClickListener {
    private Spinner spinCategory;
    private EditText editQuestion;
    /**
     * The photo chosen through onActivityResult; null means no photo, and the field outlives view
     * recreation.
     */
    private Uri photoUri;
    private View photoPanel;
    private ImageView photoImg;
    private SmartAdapter<RedAntAPI.Topic> adapter;
    /**
     * Kept so that the help dialog is shown at most once per fragment instance, even if
     * onActivityCreated runs again.
     */
    private HelpDialog help;
    private View addPhotoBtn, deleteBtn;

    public GardemForumSubmitFragment() {
        super(R.layout.frag_garden_forum_submit);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addPhotoBtn = view.findViewById(R.id.btn_add_photo);
        deleteBtn = view.findViewById(R.id.btn_delete);
        photoPanel = view.findViewById(R.id.panel_photo);
        photoImg = (ImageView) view.findViewById(R.id.img_photo);
        spinCategory = (Spinner) view.findViewById(R.id.spin_category);
        editQuestion = (EditText) view.findViewById(R.id.edit_question);
        if (photoUri == null) {
            addPhotoBtn.setVisibility(View.VISIBLE);
            photoPanel.setVisibility(View.GONE);
        } else {
            // The preview is only drawn here, from photoUri, when the view is built.
            photoImg.setImageDrawable(getBaseActivity().decodeBitmap(photoUri));
            addPhotoBtn.setVisibility(View.GONE);
            photoPanel.setVisibility(View.VISIBLE);
        }
        deleteBtn.setOnClickListener(this);
        view.findViewById(R.id.btn_problem_solver).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binds each Topic's "name" property to the spinner item's text1 view.
        adapter = createListAdapter(getBaseActivity(), getArgs(), android.R.layout.simple_spinner_item, "name", android.R.id.text1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCategory.setAdapter(adapter);

        if (help == null) {
            help = HelpDialog.showOnce(getBaseActivity(), "Garden Forum - Asking an expert", R.drawable.help_ask_expert, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result replaces photoUri with the returned data Uri, whatever the request code.
        if (resultCode == android.app.Activity.RESULT_OK) {
            photoUri = data.getData();
        }
    }

    @Override
    public void onClick(View view) {
        byte[] photoBytes;
        switch (view.getId()) {
            case R.id.btn_problem_solver:
                getBaseActivity().showFragment(view, new ProblemSolverFragment());
                break;
            case R.id.btn_delete:
                photoUri = null;
                photoPanel.setVisibility(View.GONE);
                addPhotoBtn.setVisibility(View.VISIBLE);
                deleteBtn.setOnClickListener(null);
                break;
            case R.id.btn_submit:
                if (photoUri == null) {
                    photoBytes = null;
                } else {
                    // The whole stream is read into a byte array. If reading fails, the question
                    // is still submitted without a photo.
                    try (InputStream in = getActivity().getContentResolver().openInputStream(photoUri)) {
                        photoBytes = IOUtils.toByteArray(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                        photoBytes = null;
                    }
                }
                // The topic comes from the spinner position, so the adapter's order must match the
                // Topic arguments.
                RedAntAPI.Topic topic = adapter.getItem(spinCategory.getSelectedItemPosition());
                redant().createQuestion(topic.id, editQuestion.getText().toString(), editQuestion.getText().toString(), photoBytes, new GardenForumCompleteFragment());
                break;
        }
    }

}
