/*
 * Shows the app version and whether the full version has been bought, and runs an in-app billing
 * purchase for one product. On create it opens the ORMLite helper, which also sets both DAOs, then
 * reads the AccountFile table: an empty table means not purchased, so the photo count and the
 * purchase button are shown. Billing setup finishes asynchronously; if it succeeds and the
 * launching intent carried "buy" as true, the purchase flow starts at once. A verified purchase
 * stores an AccountFile row, which hides the button on later visits. The menu and back key open
 * other activities and finish this one.
 */
package com.garvevik.fbalbum;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.garvevik.fbalbum.dao.DatabaseHelper;
import com.garvevik.fbalbum.domain.AccountFile;
import com.garvevik.fbalbum.domain.SecureFile;
import com.garvevik.fbalbum.util.AlertUtil;
import com.garvevik.fbalbum.utilities.AES256Encrypt;

import java.util.List;

public class AboutActivity extends SherlockActivity {

    /**
     * The order of the add calls in onCreateOptionsMenu sets the on-screen order, not these
     * values, so Facebook is added first even though it has FIRST + 3.
     */
    private static final int PHOTO_ID = Menu.FIRST;
    private static final int FACEBOOK_ID = Menu.FIRST + 3;
    private static final int TAG_ID = Menu.FIRST + 1;
    private static final int ABOUT_ID = Menu.FIRST + 2;

    private MenuItem facebookItem;
    private MenuItem photoItem;
    private MenuItem tagItem;
    private MenuItem aboutItem;

    private Context context;

    private static final String TAG = "AboutActivity";
    /**
     * Created in onCreate, then disposed and nulled in onDestroy.
     */
    IabHelper mHelper;


    Button purchaseBtn;
    /**
     * Taken from the "buy" intent extra; the setup callback reads it to start the purchase without
     * a tap.
     */
    boolean buy;

    List<String> additionalFiles;
    List<BitmapDrawable> additionalFilesImage;
    ImageView selectedImageView;

    /**
     * Product id sent to launchPurchaseFlow and matched against returned purchases and the
     * inventory.
     */
    static final String ITEM_SKU = "com.garvevik.fbalbum.full";

    /**
     * Both DAOs are set only by getHelper(), so any query made before it runs throws on null.
     */
    RuntimeExceptionDao<AccountFile, Integer> accountFileDao = null;
    RuntimeExceptionDao<SecureFile, Integer> secureFileDao = null;
    private DatabaseHelper databaseHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_about);


        context = this;

        // Must come before getAccountFile and getAllPhoto, which use the DAOs this call sets.
        databaseHelper = getHelper();


        TextView textView = (TextView) findViewById(R.id.version_text_detail);


        purchaseBtn =
                (Button) findViewById(R.id.purchase_button);

        List<AccountFile> accFile = getAccountFile();

        // Shown if the package manager cannot find this package.
        String app_ver = "1.0.0";
        try {
            app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        TextView message_version = (TextView) findViewById(R.id.message_version);
        message_version.setText(app_ver + " " + getString(R.string.message_version));

        // Any row at all counts as purchased; the row's content is not checked here.
        if (accFile.size() == 0) {
            // The format string receives the number of SecureFile rows, so 12 stored photos put 12
            // into the message.
            String message = getResources().getString(R.string.message_version_current1, getAllPhoto().size());
            textView.setText(message);
            purchaseBtn.setVisibility(View.VISIBLE);
        } else {
            textView.setText(getString(R.string.message_version_current2));
            purchaseBtn.setVisibility(View.INVISIBLE);
        }

        String base64EncodedPublicKey =
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyEE+G1SuIjX5O2cElSalkAYpU9iB4OqWzutom02FpTEb64PyZJJFcamTyycu1lig54pxysJKXqDZymIaEepGL0YMd7WYq1GSrM3+bMmzvCHL0hCZbiNzXyPg/sS2FkVQ1b9svCLRQf+r4kthadx0AmnOI3QOIWopv6a3O2Lp4X4x1YvzXKBApSZPk2oaJUZfcANxwkQyTP9WVznAhy74qL8RZ60gXNQ3L77GYhsPYhjeAwyFM19wTo5giAuzcfnGAqtpPrgDZ6v8v9u1wRrfAtj4EvNbLfZ0stYSNsybYOKEB44F/chqUfGFw4LSj4BczGEGaFbfuaxc6myFoWrPJwIDAQAB";

        buy = false;
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("buy")) {
                buy = data.getBoolean("buy");
            }
        }


        // The helper uses this key to check purchase signatures.
        mHelper = new IabHelper(this, base64EncodedPublicKey);


        // The result arrives later through the listener, so an automatic purchase is started from
        // the callback, once setup has succeeded, rather than straight after construction.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                    return;
                }


                Log.d(TAG, "In-app Billing is set up OK");
                if (buy) {
                    purchase(null);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        facebookItem = menu.add(Menu.NONE, FACEBOOK_ID, Menu.NONE, getText(R.string.tab_facebook));
        facebookItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        photoItem = menu.add(Menu.NONE, PHOTO_ID, Menu.NONE, getText(R.string.tab_photo));
        photoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        tagItem = menu.add(Menu.NONE, TAG_ID, Menu.NONE, getText(R.string.tab_group));
        tagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        aboutItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, getText(R.string.tab_about));
        aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case FACEBOOK_ID:
                intent = new Intent(this, FActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                break;
            case PHOTO_ID:
                intent = new Intent(this, PActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                handled = true;
                break;
            case TAG_ID:
                intent = new Intent(this, TagActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                handled = true;
                break;
            case ABOUT_ID:

                break;
            default:

                break;
        }
        return handled;
    }

    /**
     * Called by the button with a View and by the setup callback with null. Does nothing once an
     * AccountFile row exists. The device id is sent as the developer payload, which
     * verifyDeveloperPayload checks later.
     */
    public void purchase(View view) {
        List<AccountFile> accFile = getAccountFile();
        if (accFile.size() == 0) {
            mHelper.launchPurchaseFlow(this, ITEM_SKU, RC_REQUEST,
                    mPurchaseFinishedListener, getId());
        }
    }

    /**
     * Queries owned items; the inventory listener then consumes the ITEM_SKU purchase, and on
     * success the consume listener enables the purchase button again.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * Request code for the purchase activity; onActivityResult passes it back to mHelper.
     */
    static final int RC_REQUEST = 10001;

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed purchase leaves the table and the UI unchanged.
            if (result.isFailure()) {
                return;
            }
            // The purchase is recorded only when both the sku and the payload match.
            if (purchase.getSku().equals(ITEM_SKU) && verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "...SUCCESS");
                AccountFile acc = new AccountFile();
                // Stores the encrypted hex form from getUniqueId, not the raw id that getId
                // returns.
                acc.di = getUniqueId();
                accountFileDao.create(acc);

                AlertUtil.showDialog(context, "", getString(R.string.message_purchase_successfully));
                TextView textView = (TextView) findViewById(R.id.version_text_detail);


                purchaseBtn.setVisibility(View.INVISIBLE);
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {


            if (result.isFailure()) {
                return;
            }


            // getPurchase gives the owned purchase for the sku, which is then consumed.
            mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                purchaseBtn.setEnabled(true);
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper handles results carrying its own request code; other results go to the
        // superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the reference taken through OpenHelperManager in getHelper.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);

            accountFileDao = databaseHelper.getAccountFileDao();
            secureFileDao = databaseHelper.getSecureFileDao();
        }
        return databaseHelper;
    }

    public String getId() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    /**
     * Accepts a purchase only if its payload equals the current device id. When the id is null, a
     * null or empty payload matches, which covers a purchase that sent a null id.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        String id = getId();
        if (id == null) {
            return payload == null || payload.length() == 0;
        }
        return id.equals(payload);
    }

    // Device id encrypted with itself as key, hex-encoded; stored as the purchase marker.
    public String getUniqueId() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        byte[] data = "".getBytes();
        String message = "";
        try {
            // The id is both the plaintext and the key; a null id throws here, the exception is
            // caught, and the method returns the empty string.
            byte[] encryptedArray = AES256Encrypt.encryptByte(deviceId.getBytes(), deviceId);
            // Converts the bytes to a String with the default charset before hex-encoding them.
            String encrypted = new String(encryptedArray);
            message = AES256Encrypt.toHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * queryForAll loads every row, and onCreate uses only the list's size.
     */
    private List<SecureFile> getAllPhoto() {
        List<SecureFile> secureFileList = secureFileDao.queryForAll();
        return secureFileList;
    }

    /**
     * An empty list means no purchase has been recorded; both callers check only its size.
     */
    public List<AccountFile> getAccountFile() {
        List<AccountFile> accountFileList = accountFileDao.queryForAll();
        return accountFileList;
    }

    @Override
    public void onBackPressed() {
        // Back always opens PActivity rather than the previous screen.
        Intent intent = new Intent(this, PActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
