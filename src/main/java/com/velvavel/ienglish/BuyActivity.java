package com.velvavel.ienglish;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvavel.billing.BillingHelper;
import com.velvavel.billing.Inventory2;
import com.velvavel.billing.Purchase;

/**
 * Offers the extended version. Extras: mode 1 = a closed theme of a course (dbName, thmId,
 * demoExists), 2 = the extended version from a menu or banner, 3 = the free limit is reached;
 * isDiscount shows the discount note; CallingActivity and productCode name the caller and
 * product. The purchase goes through the billing helper; on success the result is 1.
 */
public class BuyActivity extends AppCompatActivity implements View.OnClickListener {
	BillingHelper billingHelper;
	VelvaVelApplication app;

	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(Purchase info, Inventory2 inv) {
			if (info.isSuccess() || inv.hasPurchase(app.productId)) {
				// The same marks CourseActivity and TaskActivity read after the purchase.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BuyActivity.this).edit();
				editor.putString(app.productId, "153");
				editor.putString("payedFlag", "153");
				editor.putString("mode", "153");
				editor.commit();
				app.updatePayedFlag();
				Toast.makeText(BuyActivity.this, R.string.i_buy_done, Toast.LENGTH_SHORT).show();
				DebugLog.log(BuyActivity.this, "Purchase", "Purchased from " + getIntent().getStringExtra("CallingActivity"));
				setResult(1, new Intent());
				finish();
			} else {
				Toast.makeText(BuyActivity.this, R.string.i_buy_unavailable, Toast.LENGTH_LONG).show();
				DebugLog.log(BuyActivity.this, "Purchase", "Purchase failed: " + info.getResponse());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VelvaVelApplication.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		setTitle(R.string.i_buy_title);

		app = (VelvaVelApplication) getApplicationContext();
		billingHelper = app.getBillingHelper();

		Intent intent = getIntent();
		int mode = intent.getIntExtra("mode", 2);
		int message = R.string.i_buy_extended;
		if (mode == 1) message = R.string.i_buy_theme_closed;
		if (mode == 3) message = R.string.i_buy_limit_reached;
		String text = getString(message);
		if (mode == 1 && intent.getStringExtra("dbName") != null) {
			// The closed theme of the course is named before the offer.
			PhraseDatabase course = PhraseDatabase.openNamed(this, intent.getStringExtra("dbName"));
			text = course.getStringById(course.themesTable, "title", intent.getLongExtra("thmId", 0)) + ". " + text;
		}
		((TextView) findViewById(R.id.tvBuyMessage)).setText(text);
		if (mode == 1 && intent.getBooleanExtra("demoExists", false))
			findViewById(R.id.tvBuyDemo).setVisibility(View.VISIBLE);
		if (intent.getBooleanExtra("isDiscount", false))
			findViewById(R.id.tvBuyDiscount).setVisibility(View.VISIBLE);

		findViewById(R.id.btBuy).setOnClickListener(this);
		TextView securityLink = (TextView) findViewById(R.id.tvPaymentSecurity);
		securityLink.setText(Html.fromHtml("<u>" + getString(R.string.i_buy_payment_security) + "</u>"));
		securityLink.setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DebugLog.log(this, "Buy", "Buy opened: mode " + mode + ", " + intent.getStringExtra("CallingActivity")
			+ ", " + intent.getStringExtra("productCode"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btBuy:
				billingHelper.launchPurchaseFlow(this, app.productId, purchaseListener);
				break;
			case R.id.tvPaymentSecurity:
				startActivity(new Intent(this, PaymentSecurityActivity.class));
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
