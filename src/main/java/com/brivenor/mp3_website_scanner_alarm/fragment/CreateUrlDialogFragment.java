/*
 * Collects a url with an optional user name and password, stores it as a new row through
 * UrlSqlHelper, and hands the same three values back to the target fragment before closing. An
 * empty url keeps the dialog open and shows a toast, and nothing is stored.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

/*
 * This fragment is the dialog to create a new url
 *
 */
public class CreateUrlDialogFragment extends DialogFragment {

    /**
     * Both start empty and are overwritten from the text fields on each submit click.
     */
    private String userName = "";
    private String password = "";

    /**
     * The url argument is stored in the fragment's arguments bundle, which the framework keeps
     * across recreation.
     */
    static CreateUrlDialogFragment newInstance(String url) {
        CreateUrlDialogFragment frag = new CreateUrlDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_new_url, container, false);
        final EditText urlEdit = (EditText) rootView.findViewById(R.id.dialog_new_url_edittext);
        Button urlNewBtn = (Button) rootView.findViewById(R.id.dialog_new_url_submit_button);
        final EditText userNameEditText = (EditText) rootView.findViewById(R.id.url_username);
        final EditText passwordEditText = (EditText) rootView.findViewById(R.id.url_password);
        urlNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = urlEdit.getText().toString();
                userName = userNameEditText.getText().toString();
                password = passwordEditText.getText().toString();
                // Only the url has to be non-empty. A blank user name or password is stored as an
                // empty string.
                if (url.length() > 0) {
                    UrlSqlHelper urlModel = new UrlSqlHelper(getContext());
                    urlModel.insertUrl(url, userName, password, "", "");

                    // The caller sets the target with setTargetFragment. Without a target, the row
                    // is still stored but no caller is told.
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null) {
                        Bundle data = new Bundle();
                        data.putString("url", url);
                        data.putString("username", userName);
                        data.putString("password", password);
                        Intent dataIntent = new Intent();
                        dataIntent.putExtras(data);
                        // The result goes straight to the target's onActivityResult, with the
                        // caller's request code and result code 45. FragmentUrlList accepts 45 in
                        // either position.
                        targetFragment.onActivityResult(getTargetRequestCode(), 45, dataIntent);
                    }
                    // The dialog closes only after an insert, so an empty submit leaves the user's
                    // input on screen.
                    dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.empty_url, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
}
