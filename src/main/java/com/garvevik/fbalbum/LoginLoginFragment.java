/*
 * Builds the login form, checks the fields on each click and hands them to submit, which
 * subclasses override. The database helper is taken from OpenHelperManager when the view is made
 * and released in onDestroy, and accountDao is set at the same time, so queries work only after
 * onCreateView. A successful lookup stores the account in the static DatabaseHelper.account,
 * starts the photo screen and finishes the hosting activity.
 */
package com.garvevik.fbalbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.Account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Login tab: a username, a password and a button. A match becomes DatabaseHelper.account and
 * opens PActivity.
 */
public class LoginLoginFragment extends SherlockFragment {

	private DatabaseHelper databaseHelper = null;
	RuntimeExceptionDao<Account, Integer> accountDao;
	EditText username;
	EditText password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		// Fills accountDao as a side effect; submit and findAccounts rely on it being set here.
		databaseHelper = getHelper();
		username = (EditText) view.findViewById(R.id.username);
		password = (EditText) view.findViewById(R.id.password);
		Button button = (Button) view.findViewById(R.id.button);
		button.setText(getButtonText());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username is trimmed before use, but the password is passed as typed, so
				// spaces around a password still count.
				String name = username.getText().toString().trim();
				String pass = password.getText().toString();
				// Blank fields are refused before the database is asked.
				if (name.length() == 0 || pass.trim().length() == 0) {
					showMessage(R.string.message_login_blank);
				} else {
					submit(name, pass);
				}
			}
		});
		return view;
	}

	/**
	 * Overridden by the Create tab to relabel the same button.
	 */
	int getButtonText() {
		return R.string.button_login;
	}

	/**
	 * Looks the account up with the values bound as query arguments.
	 */
	void submit(String name, String pass) {
		List<Account> accounts = findAccounts(name, pass);
		if (accounts.size() == 0) {
			showMessage(R.string.message_login_failed);
		} else {
			// With several matches, the first row returned is used.
			openPhotos(accounts.get(0));
		}
	}

	/**
	 * Only non-null values are matched: a null password finds the accounts with that username.
	 */
	List<Account> findAccounts(String name, String pass) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("username", name);
		if (pass != null) {
			values.put("password", pass);
		}
		return accountDao.queryForFieldValuesArgs(values);
	}

	void openPhotos(Account account) {
		// Set before the next activity starts, and finish removes the login screen from the back
		// stack.
		DatabaseHelper.account = account;
		startActivity(new Intent(getActivity(), PActivity.class));
		getActivity().finish();
	}

	void showMessage(int message) {
		Toast.makeText(getActivity(), getText(message), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases only when a helper was taken, which keeps OpenHelperManager's get and release
		// calls paired.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private DatabaseHelper getHelper() {
		// Fetched once; later calls return the same helper without acquiring it again.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
			accountDao = databaseHelper.getAccountDao();
		}
		return databaseHelper;
	}
}
