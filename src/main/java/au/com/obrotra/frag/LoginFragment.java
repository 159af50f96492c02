/*
 * Lets a user sign in with email and password: a click on the login button sends both fields to
 * the login call, and the callback either shows an error dialog or stores the returned credentials
 * and opens the home screen.
 */
package au.com.obrotra.frag;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import au.com.obrotra.R;
import au.com.obrotra.dialog.MessageDialog;

public class  LoginFragment extends BaseFragment implements View.OnClickListener {
  private EditText editEmail;
  private EditText editPassword;
  private View btnLogin;

  public LoginFragment() {
    super(R.layout.frag_login);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    editEmail = (EditText) view.findViewById(R.id.edit_email);
    editPassword = (EditText) view.findViewById(R.id.edit_password);

    btnLogin = view.findViewById(R.id.btn_login);
    btnLogin.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_login:
        // The field text is read at click time, so empty fields are sent as empty strings. The
        // callback re-enables the activity on both outcomes, then treats any non-null exception as
        // a failed login.
        selveto().login(editEmail.getText().toString(), editPassword.getText().toString(), (activity, response, e) -> {
          activity.setEnabled(true);
          if (e != null) {
            MessageDialog.show(activity, "Email or password not recognised. Please check your details and try again.");
          } else {
            // The response's access token is saved together with the whole response before moving
            // on to the home screen.
            activity.saveCredentials(response.accessToken, response);
            getMainActivity().showHome(view);
          }
        });
        break;
    }
  }
}
