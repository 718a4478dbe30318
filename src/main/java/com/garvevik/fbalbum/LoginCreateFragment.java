/*
 * Reuses the login tab's view and click handling, and overrides only the button label and what a
 * submit does.
 */
package com.garvevik.fbalbum;

import com.garvevik.fbalbum.domain.Account;

/**
 * The Create Account tab: the Login tab's fields, but a free username is stored as a new account,
 * which then logs in.
 */
public class LoginCreateFragment extends LoginLoginFragment {

	@Override
	int getButtonText() {
		return R.string.button_create_account;
	}

	@Override
	void submit(String name, String pass) {
		// A null password makes findAccounts match on the username alone, so any existing account
		// with this name blocks creation.
		if (findAccounts(name, null).size() > 0) {
			showMessage(R.string.message_username_taken);
			return;
		}
		Account account = new Account();
		account.username = name;
		account.password = pass;
		accountDao.create(account);
		openPhotos(account);
	}
}
