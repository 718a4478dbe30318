/*
 * Shows an action bar with a Login tab and a Create Account tab, each placing its own fragment
 * into ui_container when selected. It also requests an interstitial ad on creation and shows the
 * ad as soon as it has loaded.
 */
package com.garvevik.fbalbum;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class LoginActivity extends SherlockFragmentActivity implements ActionBar.TabListener {

	private static final String TAG = "LoginActivity";
	private InterstitialAd interstitial;
	/**
	 * Both fragments are created once per activity and reused every time their tab is selected.
	 */
	LoginLoginFragment loginLoginFragment = new LoginLoginFragment();
	LoginCreateFragment loginCreateFragment = new LoginCreateFragment();
	ActionBar.Tab loginTab; 
	ActionBar.Tab createAccountTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Adding the first tab selects it, which calls onTabSelected and places the login fragment
		// before the user does anything.
		loginTab = getSupportActionBar().newTab();
		loginTab.setText("Login");
		loginTab.setTabListener(this);
		getSupportActionBar().addTab(loginTab);

		createAccountTab = getSupportActionBar().newTab();
		createAccountTab.setText("Create Account");
		createAccountTab.setTabListener(this);
		getSupportActionBar().addTab(createAccountTab);
		
		interstitial = new InterstitialAd(this); 
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.e("onAdLoaded", "onAdLoaded");
				// The ad is shown as soon as it loads, so it can appear over the login form at any
				// moment after start-up.
				displayInterstitial();
			}

			public void onAdFailedToLoad() {
				Log.e("onAdFailedToLoad", "onAdFailedToLoad");
			}

			@Override
			public void onAdClosed() {
				Log.e("onAdClosed", "onAdClosed");
			}

			@Override
			public void onAdLeftApplication() {
				Log.e("onAdLeftApplication", "onAdLeftApplication");
			}
		});
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");               
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void displayInterstitial() {
		// show() is called only on a loaded ad.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}        
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction ft) {
		// Uses its own transaction rather than the one passed in, and commits it here. A failed
		// commit is caught and logged, so the activity keeps running.
		FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
		switch (tab.getPosition()) 
		{
		// Positions follow the order the tabs were added: 0 is Login and 1 is Create Account.
		case 0:
			ft2.replace(R.id.ui_container, loginLoginFragment);
			break;

		case 1:
			ft2.replace(R.id.ui_container, loginCreateFragment);
			break;

		default:
			break;
		}

		try 
		{
			ft2.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
	}
}
