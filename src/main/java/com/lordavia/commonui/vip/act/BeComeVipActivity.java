/*
 * Runs the screen where a user picks and buys a VIP plan. onCreate picks one of three layouts,
 * binds views, then loads the product list from the server. If a cached discount offer applies,
 * its first product is marked as a time-limited promotion and a countdown runs. When debug is
 * enabled, prices are refreshed from the Huawei product query before display. Every list is
 * sorted, stripped of subscriptions if the pay channel cannot subscribe, and handed to the
 * adapter, whose selection drives showPrice. Buying passes the selected product to PayManager and
 * closes the screen on any result. The fields discount, discountPrice, vipPrices and showCountdown
 * are shared between loading, countdown and purchase.
 */
package com.lordavia.commonui.vip.act;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;
import com.lordavia.analyze.AnalyticsDispatcher;
import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.ConfigAPi;
import com.lordavia.commonapi.entiy.Discount;
import com.lordavia.commonapi.entiy.Good;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.entiy.VipPrice;
import com.lordavia.commonapi.entiy.VipProducts;
import com.lordavia.commonapi.util.BroadcastUtils;
import com.lordavia.commonapi.util.JsonCache;
import com.lordavia.commonapi.util.LocalStore;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.commonui.CommonBaseActivity;
import com.lordavia.commonui.CommonDialogManager;
import com.lordavia.commonui.FeedbackHelper;
import com.lordavia.commonui.LordaviaWebViewActivity;
import com.lordavia.commonui.R;
import com.lordavia.commonui.dialog.ConfirmDialog;
import com.lordavia.commonui.feedback.MoreQuestionActivity;
import com.lordavia.commonui.feedback.NewFeedBackActivity;
import com.lordavia.commonui.feedback.adapter.MoreQuestionsAdapter;
import com.lordavia.commonui.util.HeadImageUtils;
import com.lordavia.commonui.util.TimeUtils;
import com.lordavia.commonui.view.WrapContentLinearLayoutManager;
import com.lordavia.commonui.vip.adapter.VipPriceAdapter;
import com.lordavia.core.helper.CoreHelper;
import com.lordavia.opensdk.core.advdatareprot.AdvDataReportProxy;
import com.lordavia.opensdk.core.pay.HuaweiPayService;
import com.lordavia.opensdk.core.pay.PayChannel;
import com.lordavia.opensdk.core.pay.PayManager;
import com.lordavia.opensdk.core.pay.PayService;
import com.lordavia.opensdk.core.pay.dto.PayResult;
import com.lordavia.opensdk.core.pay.dto.ProductItem;
import com.lordavia.opensdk.core.pay.ui.PayProgressDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BeComeVipActivity extends CommonBaseActivity implements View.OnClickListener {
	/**
	 * Any broadcast delivered through BroadcastUtils only repaints the user header. It is
	 * registered in onCreate after the views exist and unregistered in onDestroy; refreshUserViews
	 * also returns early once the activity is destroyed.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUserViews();
		}
	};
	private VipPriceAdapter priceAdapter;
	// 升级成Vip按钮的view
	private TextView buyView;
	// 购买按钮的View
	private TextView buyButton;
	// 购买按钮的布局
	private LinearLayout buyLayout;

	/**
	 * Holds the server product list as received in loadProducts. When the countdown finishes, the
	 * promotion product is removed from this list, which is then re-sent to the adapter.
	 */
	private List<VipPrice> vipPrices;
	private TextView currentVipExpireView;
	private CheckBox agreeCheckBox;
	private TextView vipAgreementView;
	private TextView subscriptionAgreementView;
	private TextView subscriptionDescribeView;
	private TextView originPriceView;
	// 用户名
	private TextView userNameView;
	// 用户头像
	private ImageView userHeadView;
	// Vip图标
	private View userVipIcon;
	private ImageView toTopIcon;
	private CountDownTimer countDownTimer;
	private TextView countdownTextView;
	private LinearLayout countdownLayout;
	private RelativeLayout bottomBar;
	private ScrollView scrollView;
	private TextView vipExpireView;
	private TextView nowPriceNameView;
	private TextView nowPriceView;
	private TextView nowPriceUnitView;
	// 取消订阅
	private View cancelSubscribeView;
	/**
	 * Cleared when the cached discount has no time limit, so showPrice never shows the countdown
	 * bar for it.
	 */
	private boolean showCountdown=true;
	private RecyclerView moreQuestionsView;
	private MoreQuestionsAdapter questionsAdapter;
	// 记录促销降价的商品
	private VipPrice discountPrice=null;
	/**
	 * Discount read from the JSON cache in loadProducts; may be null. clearDiscount resets it and
	 * writes it back to the same cache path.
	 */
	private Discount discount=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews looks up the same view ids whatever the style, so all three layouts must
		// define every id it uses.
		if (FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_TWO_ROW) {
			setContentView(R.layout.activity_become_vip_comptr);
		} else if (FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_ONE_ROW) {
			setContentView(R.layout.activity_become_vip_comptr_landscape);
		} else {
			setContentView(R.layout.activity_become_vip);
		}
		// Views must be bound first because every following call reads these fields; loadProducts
		// and fetchUserInfo finish asynchronously and update the views later.
		initViews();
		setAgreementText();
		adjustBuyButtonWidth();
		loadProducts();
		BroadcastUtils.register(networkReceiver);
		refreshUserViews();
		fetchUserInfo();
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops onTick and onFinish from touching views and the adapter after the
		// activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		super.onDestroy();
		BroadcastUtils.unregister(networkReceiver);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateToTopVisibility();
	}

	private void initViews() {
		buyView = (TextView) findViewById(R.id.buy);
		buyButton = (TextView) findViewById(R.id.buy_button);
		buyLayout = (LinearLayout) findViewById(R.id.buy_ll);
		// The three buy controls stay disabled until applyPriceList has filled the adapter, so a
		// tap cannot reach startPurchase before a price can be selected.
		buyView.setOnClickListener(this);
		buyView.setEnabled(false);
		buyButton.setEnabled(false);
		buyButton.setOnClickListener(this);
		buyLayout.setOnClickListener(this);
		buyLayout.setEnabled(false);
		findViewById(R.id.feedback).setOnClickListener(this);
		findViewById(R.id.subscribe_doc_tv).setOnClickListener(this);
		findViewById(R.id.close_iv).setOnClickListener(this);
		vipAgreementView = (TextView) findViewById(R.id.vip_agreement);
		vipAgreementView.setOnClickListener(this);
		agreeCheckBox = (CheckBox) findViewById(R.id.check_agree);
		agreeCheckBox.setVisibility(View.VISIBLE);
		vipAgreementView.setText(R.string.vip_agreement);
		subscriptionAgreementView = (TextView) findViewById(R.id.vip_subscription_agreement);
		subscriptionAgreementView.setOnClickListener(this);
		subscriptionDescribeView = (TextView) findViewById(R.id.vip_subscription_describe);
		userNameView = findViewById(R.id.user_name);
		userVipIcon = findViewById(R.id.user_vip_ic);
		userHeadView = findViewById(R.id.user_head);
		toTopIcon = findViewById(R.id.iv_to_up);
		toTopIcon.setOnClickListener(this);
		cancelSubscribeView = findViewById(R.id.cancel_subscribe_tv);
		cancelSubscribeView.setOnClickListener(this);
		TextView shareBtn=findViewById(R.id.send_integral_tv);
		bottomBar=findViewById(R.id.bottom_bar);
		scrollView=findViewById(R.id.become_vip_scrollView);
		// The scroll listener API needs Android 6.0. Below that the bottom bar is simply always
		// shown, because its visibility cannot follow the scroll.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					updateBottomBarVisibility();
					updateToTopVisibility();
				}
			});
		}else {
			bottomBar.setVisibility(View.VISIBLE);
		}
		RecyclerView priceRv = (RecyclerView) findViewById(R.id.price_rl);
		// One horizontal row of prices by default; the two-row comparison style uses two rows.
		StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		if(FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_TWO_ROW){
			layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
		}

		priceRv.setLayoutManager(layoutManager);
		priceAdapter = new VipPriceAdapter(this);
		priceAdapter.setPriceSelectListener(new VipPriceAdapter.PriceSelectListener() {
			@Override
			public void onPriceSelected(VipPrice vipPrice) {
				showPrice(vipPrice);
			}
		});
		priceRv.setAdapter(priceAdapter);
		countdownLayout = (LinearLayout) findViewById(R.id.ll_countdown);
		countdownTextView = (TextView) findViewById(R.id.tv_countdown);
		vipExpireView = (TextView) findViewById(R.id.vip_expire);
		currentVipExpireView = (TextView) findViewById(R.id.current_vip_expire);
		// A permanent VIP's expiry string contains "always" instead of a date, so the permanent
		// text is shown up front.
		if (CommonApi.getUserManager().isLoggedIn() && CommonApi.getUserManager().isVip() && CommonApi.getUserManager().getUser().getExpired_at().contains("always")) {
			vipExpireView.setText(R.string.vip_permanent_expire);
		}
		nowPriceNameView = (TextView) findViewById(R.id.tv_now_price_name);
		nowPriceUnitView = (TextView) findViewById(R.id.now_price_unit);
		nowPriceView = (TextView) findViewById(R.id.now_price);
		originPriceView = (TextView) findViewById(R.id.origin_price);
		TextView vipStorage = findViewById(R.id.vip_storage);
		// Strikes through the original price. showPrice sets the flag again on the fallback path.
		originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		TextView tvNoData = findViewById(R.id.no_data_tip);
		findViewById(R.id.more_questions).setOnClickListener(this);
		moreQuestionsView = (RecyclerView) findViewById(R.id.more_questions_rv);
		LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
		linearLayoutManager.setOrientation(WrapContentLinearLayoutManager.VERTICAL);
		moreQuestionsView.setLayoutManager(linearLayoutManager);
		questionsAdapter = new MoreQuestionsAdapter(this, R.layout.question_item_vip);
		moreQuestionsView.setAdapter(questionsAdapter);
		findViewById(R.id.tv_feedback).setOnClickListener(this);
	}

	// 协议书名（《》之间）标红
	private void setAgreementText() {
		String agreement = getString(R.string.vip_agreement);
		SpannableString spannable = new SpannableString(agreement);
		// The span runs from the opening 《 to one past the closing 》, so both brackets are
		// coloured. The string resource must contain both, with 《 first; otherwise indexOf gives
		// -1 and the span range is invalid.
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.charge_vip_red)),
				agreement.indexOf('\u300A'), agreement.indexOf('\u300B') + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		vipAgreementView.setText(spannable);
	}

	private void loadProducts() {
		boolean isDebug = FeedbackHelper.getInstance().isDebugEnabled();
		// Reads whatever discount an earlier dialog cached; null when nothing was cached.
		discount=(Discount) JsonCache.readObject(CommonDialogManager.getDiscountCachePath());
		// A timed discount counts only while its expiry, in milliseconds, is still in the future
		// and its event lists at least one product. Only the first product is treated as
		// discounted.
		if(discount!=null&&discount.getExpireDate()-System.currentTimeMillis()>0
				&&discount.getEvent()!=null&&discount.getEvent().getVipProducts()!=null&&discount.getEvent().getVipProducts().getVip_products().size()>0)
			discountPrice=discount.getEvent().getVipProducts().getVip_products().get(0);//默认限时降价仅降一个产品价格
		// total_time of -1 marks an offer without a time limit. Its first product is taken whether
		// or not the expiry has passed, and the countdown bar is hidden for good.
		if(discount!=null&&discount.getEvent()!=null&&discount.getEvent().getTotal_time() == -1&&discount.getEvent()!=null&&discount.getEvent().getVipProducts()!=null&&discount.getEvent().getVipProducts().getVip_products().size()>0) {//无期限特惠
			discountPrice = discount.getEvent().getVipProducts().getVip_products().get(0);//默认限时降价仅降一个产品价格
			countdownLayout.setVisibility(View.GONE);
			showCountdown = false;
		}
		// Sends 1 in debug builds and 0 otherwise, plus the discounted commodity id or null when
		// there is no offer.
		CommonApi.getApi().getVipProducts(isDebug ? 1 : 0,discountPrice==null?null:discountPrice.getCommodity_id()).subscribe(new Observer<ResponseResult<VipProducts>>() {
			@Override
			public void onSubscribe(Disposable d) {
				Logger.debug("BeComeVipActivity onSubscribe.");
			}

			@Override
			public void onNext(ResponseResult<VipProducts> vipProductsResponseResult) {
				// Only code 0 is used. Any other code, or an error, leaves the adapter empty and
				// the buy controls disabled.
				if (vipProductsResponseResult.getCode() == 0) {
					List<VipPrice> products = vipProductsResponseResult.getData().getVip_products();
					if (products == null) {
						products = new ArrayList<VipPrice>();
					}
					long expTime=-1;
					if(discount!=null) {//准备时间，更新倒计时
						// Remaining offer time in milliseconds. For example, an expiry 90000 ms
						// ahead gives a 90-second countdown; a past or reset expiry gives a
						// negative value, and no countdown starts.
						expTime = discount.getExpireDate() - System.currentTimeMillis();
						if (discountPrice != null) {//限时特惠高亮
							for (VipPrice product : products) {
								// Products are matched to the offer by commodity id, so the marked
								// product is the server's own object, not the cached one.
								if (product.getCommodity_id().equals(discountPrice.getCommodity_id()))
									product.setIs_promotion_restrict(true);
							}
						}
					}
					vipPrices=products;
					if (products.size() > 0) {
						//真实从华为获取商品信息
						if (FeedbackHelper.getInstance().isDebugEnabled()) {
							loadHuaweiProducts(products);
						} else {
							sortByPreferential(products);
							applyPriceList(products);
						}
						// Opened with EXTRA_DISCOUNT by a logged-in user, the screen ticks the
						// agreement itself and starts buying the selected product straight away.
						if (CommonApi.getUserManager().isLoggedIn() && getIntent() != null && getIntent().getBooleanExtra("EXTRA_DISCOUNT", false)) {
							agreeCheckBox.setChecked(true);
							startPurchase();
						}
						// The countdown starts only while the offer is still running, so an
						// open-ended offer with a past expiry never gets one.
						if (expTime > 0) {
							startCountdown(expTime,discountPrice);
						}
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				Toast.makeText(BeComeVipActivity.this, R.string.request_network_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onComplete() {
				Logger.debug("BeComeVipActivity onSubscribe.");
			}
		});

	}

	/**
	 * 从华为拉取商品（订阅和消费型商品），更新价格显示，仅当订阅功能开启时，会显示订阅产品
	 */
	private void loadHuaweiProducts(final List<VipPrice> products) {
		// Keyed by store product id so each returned store item can be matched back to its
		// VipPrice. Insertion order is kept, and a repeated id keeps the last product.
		final Map<String, VipPrice> priceMap = new LinkedHashMap<>();
		List<String> subProductIds = new ArrayList<>();
		List<String> consumableProductIds = new ArrayList<>();
		for (VipPrice product : products) {
			// Products without a store id are left out of the query. When the query runs, they
			// also drop out of the list shown, because only matched items are kept.
			if (TextUtils.isEmpty(product.getHuawei_product_id())) {
				continue;
			}
			if (product.isIs_subscription()) {
				subProductIds.add(product.getHuawei_product_id());
			} else {
				consumableProductIds.add(product.getHuawei_product_id());
			}
			priceMap.put(product.getHuawei_product_id(), product);
		}
		// If no product has a store id, the server list is shown as it is.
		if (priceMap.size() > 0) {
			PayManager.getInstance().queryProducts(this, consumableProductIds, subProductIds, new HuaweiPayService.SubscriptionListCallback() {
				@Override
				public void onSuccess(List<ProductItem> productItems) {
					// An empty or missing result only shows a toast; no list is applied, so the
					// buy controls stay disabled.
					if (productItems == null || productItems.size() <= 0) {
						Toast.makeText(BeComeVipActivity.this, R.string.get_product_fail, Toast.LENGTH_LONG).show();
						return;
					}
					// 返回时，去除没有获取到的商品，然后显示商品信息
					List<VipPrice> priceList = new ArrayList<>();
					// Store items that have no matching product are ignored. The kept products
					// follow the store's order until sortByPreferential reorders them.
					for (ProductItem productItem : productItems) {
						VipPrice vipPrice = priceMap.get(productItem.getProductId());
						if (vipPrice != null) {
							// These display strings override the server price in showPrice and may
							// carry a currency other than the default.
							vipPrice.setShowPrice(productItem.getPrice());
							vipPrice.setShowOriginalPrice(productItem.getOriginalPrice());
							vipPrice.setShowUnit(productItem.getUnit());
							priceList.add(vipPrice);
						}
					}
					sortByPreferential(priceList);
					applyPriceList(priceList);
				}

				@Override
				public void onFail(String msg) {
					Toast.makeText(BeComeVipActivity.this, R.string.get_product_fail, Toast.LENGTH_LONG).show();
				}
			});
		} else {
			sortByPreferential(products);
			applyPriceList(products);
		}
	}

	private void adjustBuyButtonWidth() {
		// The buy layout gets 13% of the screen width. For example, a 1080 px wide screen gives
		// (int) 140.4, which is 140 px.
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		ViewGroup.LayoutParams params = buyLayout.getLayoutParams();
		params.width = (int) (width * 0.13f);
		buyLayout.setLayoutParams(params);
	}

	private void updateBottomBarVisibility(){
		Rect rect = new Rect();
		// getLocalVisibleRect is true while any part of the inline buy button is on screen. The
		// bottom bar appears only once that button has scrolled fully out of view.
		if(buyView.getLocalVisibleRect(rect)) {
			bottomBar.setVisibility(View.GONE);
		}else {
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	private void updateToTopVisibility(){
		// The to-top icon shows as soon as the scroll view is scrolled at all, and hides at the
		// very top.
		int scrollY=scrollView.getScrollY();
		if(scrollY>0){
			toTopIcon.setVisibility(View.VISIBLE);
		}else{
			toTopIcon.setVisibility(View.GONE);
		}
	}

	// 调用华为支付，进行支付
	private void startPurchase() {
		// Logged-out users get a login prompt instead of a purchase.
		if (CommonApi.getUserManager().isLoggedIn()) {
			// The selected price is read before the agreement check, because the warning text
			// depends on whether it is a subscription.
			final VipPrice vipPrice = priceAdapter.getSelectedPrice();
			// 没有同意合约时，不能购买
			if (!agreeCheckBox.isChecked()) {
				// For subscription products the warning also names the subscription agreement;
				// otherwise that slot gets an empty string.
				if (vipPrice.isIs_subscription()) {
					Toast.makeText(BeComeVipActivity.this, getString(R.string.vip_agree_tip, getString(R.string.vip_agreement_title_tip), getString(R.string.vip_subscription_agreement)), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(BeComeVipActivity.this, getString(R.string.vip_agree_tip, getString(R.string.vip_agreement_title_tip), ""), Toast.LENGTH_LONG).show();
				}
				return;
			}
			String productId = vipPrice.getHuawei_product_id();
			// Subscription products are ordered as SUBSCRIBE, all others as one-off PURCHASE.
			PayService.ProductType productType = vipPrice.isIs_subscription() ? PayService.ProductType.SUBSCRIBE : PayService.ProductType.PURCHASE;
			PayManager.getInstance().requestOrder(this, new PayManager.PayResultCallback() {
				@Override
				public void onPayResult(PayResult result) {
					if (result.getStatus() == PayResult.ResultStatus.SUCCESS) {
						BroadcastUtils.notifyEvent(4);
						// The selection is read again when the result arrives, and the success
						// screen receives its month count and name.
						VipPrice vipProduct = priceAdapter.getSelectedPrice();
						PayManager.getInstance().setNeedCheckOrder(false);
						AdvDataReportProxy.getInstance().stop();
						// 上报支付金额
						AnalyticsDispatcher.getInstance().logEventWithNumber("pay_count", "price", vipProduct.getPrice() / 100f);
						startActivity(new Intent(BeComeVipActivity.this, BuyVipSuccessActivity.class).putExtra("EXTRA_BUY_MONTH", vipProduct.getValidity_period_by_month()).putExtra("EXTRA_BUY_STORAGE", vipProduct.getName()));
						// Buying the promotion product ends the offer. The cached discount and the
						// local expiry key are reset, and other screens are told to hide their
						// countdown views.
						if(vipProduct.isIs_promotion_restrict()) {//购买限时特惠产品
							clearDiscount();
							LocalStore.getInstance().putLong("KEY_LOCAL_DISCOUNT_EXPIRE", 0L);
							BroadcastUtils.send(new Intent("ACTION_HIDDEN_COUNT_DOWN_VIEW"));
						}
					}else {
						startActivity(new Intent(BeComeVipActivity.this, BuyVipFailedActivity.class).putExtra("EXTRA_PAYRESULT", result.getMessage()));
					}
					// The screen closes after both success and failure, once the matching result
					// screen has been started.
					finish();
				}

			}, buildGoodsJson(), productId, productType);
		} else {
			promptLogin();
		}
	}

	/**
	 * A running timer is cancelled and replaced, so only one countdown ever updates the bar. It
	 * ticks once per second until countdown milliseconds have passed.
	 */
	private void startCountdown(long countdown,VipPrice product) {
		if(countdown>0) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
			countDownTimer = new CountDownTimer(countdown, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Rewrites the countdown label each second from the time remaining.
					countdownTextView.setText(getString(R.string.countdown, TimeUtils.formatElapsedSeconds(millisUntilFinished)));
				}

				@Override
				public void onFinish() {
					countDownTimer = null;
					// List.remove uses equals to find the product, then the adapter is given the
					// shortened list, so the expired offer disappears from the choices.
					if(vipPrices!=null&&product!=null){//倒计时结束后将该产品删掉
						vipPrices.remove(product);
						priceAdapter.setPriceList(vipPrices);
					}
					countdownLayout.setVisibility(View.GONE);//隐藏倒计时栏
				}
			}.start();
		}else{
			countdownLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a one-item order of the selected commodity id with a count of 1, serialised by Gson
	 * as a JSON array.
	 */
	private String buildGoodsJson() {
		VipPrice vipProduct = priceAdapter.getSelectedPrice();
		List<Good> goods = new ArrayList<>();
		Good good = new Good();
		Good.GoodId goodId = new Good.GoodId();
		goodId.setId(vipProduct.getCommodity_id());
		good.setGoods(goodId);
		good.setGoods_count(1);
		goods.add(good);
		Gson gson = new Gson();
		String json = gson.toJson(goods);
		return json;
	}

	private void fetchUserInfo() {
		// Only logged-in users are refreshed. The header is repainted on code 0; errors are just
		// logged.
		if (CommonApi.getUserManager().isLoggedIn()) {
			CommonApi.getUserManager().refreshUser().subscribe(new Observer<ResponseResult<User2>>() {
				@Override
				public void onSubscribe(Disposable d) {
					Logger.debug("UserActivity getUser onSubscribe.");
				}

				@Override
				public void onNext(ResponseResult<User2> userResponseResult) {
					if (userResponseResult.getCode() == 0) {
						refreshUserViews();
					}
				}

				@Override
				public void onError(Throwable e) {
					Logger.error("UserActivity getUser onError.", e);
				}

				@Override
				public void onComplete() {
					Logger.debug("UserActivity getUser onComplete.");
				}
			});
		}
	}

	private void showCancelSubscribeDialog() {
		ConfirmDialog confirmDialog=new ConfirmDialog(this, R.string.cancel_subscribe_title, new ConfirmDialog.ConfirmCallback() {
			@Override
			public void onConfirm() {
			}

			// Only this callback goes further. It opens a second warning dialog, and only that
			// dialog's negative button, labelled with the ok string, sends the unsign request.
			@Override
			public void onCancel() {
				new AlertDialog.Builder(BeComeVipActivity.this, R.style.uikit_warm_dialog_theme)
						.setIcon(R.drawable.warning)
						.setTitle(Html.fromHtml("<font color=\"#E62121\">" + getString(R.string.cancel_subscribe_tip) + "</font>"))
						.setMessage(Html.fromHtml("<font color=\"#696868\">" + getString(R.string.cancel_subscribe_description) + "</font>"))
						.setPositiveButton(Html.fromHtml("<font color=\"#056de8\">"+getString(R.string.cancel)+"</font>"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

							}
						}).setNegativeButton(Html.fromHtml("<font color=\"#696868\">"+getString(R.string.ok)+"</font>"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final PayProgressDialog progressDialog = new PayProgressDialog(BeComeVipActivity.this);
						// The progress dialog is shown before the request and dismissed in both
						// onNext and onError, so it does not stay open either way.
						progressDialog.show();

						CommonApi.getUserManager().unsignAlipaySubscription().subscribe(new Observer<ResponseResult<String>>() {
							@Override
							public void onSubscribe(Disposable d) {
								Logger.debug("alipaySubscriptionUnSign onSubscribe");
							}

							@Override
							public void onNext(ResponseResult<String> responseResult) {
								// On code 0 the user is fetched again, so the cancel link can hide
								// once the subscription is gone. Code 1506 gets its own
								// no-subscription message; any other code counts as a failure.
								if (responseResult.getCode() == 0) {
									Toast.makeText(BeComeVipActivity.this, R.string.cancel_subscribe_success, Toast.LENGTH_SHORT).show();
									fetchUserInfo();
								} else if (responseResult.getCode() == 1506) {
									Toast.makeText(BeComeVipActivity.this, R.string.no_subscribe, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(BeComeVipActivity.this, R.string.cancel_subscribe_failed, Toast.LENGTH_LONG).show();
								}
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}

							@Override
							public void onError(Throwable e) {
								Logger.warn("alipaySubscriptionUnSign onError");
								Toast.makeText(BeComeVipActivity.this, R.string.cancel_subscribe_failed, Toast.LENGTH_LONG).show();
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}

							@Override
							public void onComplete() {
								Logger.debug("alipaySubscriptionUnSign onComplete");
							}
						});
					}
				}).create().show();
			}
		});
		// The confirm dialog's yes button shows the cancel text and its no button the confirm
		// text.
		confirmDialog.setYesButtonText(R.string.cancel);
		confirmDialog.setNoButtonText(R.string.confirm);
		confirmDialog.show();
	}

	// 填充Vip信息
	private void showPrice(VipPrice vipProduct) {
		// Subscriptions show the agreement link and a billing note with the price in units, for
		// example 1990 as 19.9. The expiry line becomes INVISIBLE, so it keeps its space in the
		// layout.
		if(vipProduct.isIs_subscription()){
			subscriptionAgreementView.setVisibility(View.VISIBLE);
			subscriptionDescribeView.setVisibility(View.VISIBLE);
			if (CoreHelper.getInstance().isHuaweiPay() || CoreHelper.getInstance().isGooglePay()) {
				subscriptionDescribeView.setText(getString(R.string.vip_subscription_describe_huaweiPay,String.valueOf(vipProduct.getPrice()/100f)));
			} else {
				subscriptionDescribeView.setText(getString(R.string.vip_subscription_describe_aliPay,String.valueOf(vipProduct.getPrice()/100f)));
			}
			vipExpireView.setVisibility(View.INVISIBLE);
		}else{
			subscriptionAgreementView.setVisibility(View.GONE);
			subscriptionDescribeView.setVisibility(View.GONE);
			vipExpireView.setVisibility(View.VISIBLE);
		}
		// The new expiry counts from the current VIP expiry for VIP users, or from now otherwise.
		// An expiry that cannot be parsed, like a permanent VIP's "always", stays permanent.
		Date startTime = new Date();
		if (CommonApi.getUserManager().isVip()) {
			startTime = TimeUtils.parseIsoDate(CommonApi.getUserManager().getUser().getExpired_at());
		}
		Calendar instance = Calendar.getInstance();
		// The validity period is added in days, and the lenient Calendar rolls overflow into the
		// next month. For example, day 10 of a 30-day month plus 30 days becomes the 10th of the
		// following month. A period of 0 or less, or an unparsable start, shows the permanent
		// text.
		if (startTime != null && vipProduct.getValidity_period() > 0) {
			instance.setTime(startTime);
			instance.set(Calendar.DAY_OF_MONTH, instance.get(Calendar.DAY_OF_MONTH) + vipProduct.getValidity_period());
			vipExpireView.setText(getString(R.string.vip_buy_expire_time, TimeUtils.formatDate(instance.getTime())));
		} else {
			vipExpireView.setText(R.string.vip_permanent);
		}
		String name=vipProduct.getName();
		if(name.contains("-"))
			name=name.split("-")[0];
		nowPriceNameView.setText(vipProduct.getName());
		// Prices from the store query take priority and are shown as given, with their own unit
		// and original price.
		if(!TextUtils.isEmpty(vipProduct.getShowPrice())){//显示华为返回的价格，可能带不同国际货币
			nowPriceView.setText(vipProduct.getShowPrice());
			nowPriceUnitView.setText(vipProduct.getShowUnit());
			originPriceView.setText(getString(R.string.price_org, vipProduct.getShowOriginalPrice()));
		}else {//显示默认人民币价格
			nowPriceUnitView.setText(getString(R.string.currency_unit));
			// The default prices are in hundredths. A price of 1990 shows as 19.9, and an original
			// price of 2990 shows as 29.90, with two decimals.
			nowPriceView.setText(String.valueOf(vipProduct.getPrice() / 100f));
			originPriceView.setText(getString(R.string.price_org, String.format("%.2f", vipProduct.getOriginal_price() / 100f)));
			originPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		// The countdown bar belongs only to the promotion product, and never to an open-ended
		// offer.
		if(vipProduct.isIs_promotion_restrict()&&showCountdown) {
			countdownLayout.setVisibility(View.VISIBLE);
		}else{
			countdownLayout.setVisibility(View.GONE);
		}
	}

	private void promptLogin() {
		String message = getString(R.string.please_login_first);
		ConfirmDialog confirmDialog = new ConfirmDialog(this, message, new ConfirmDialog.ConfirmCallback() {
			@Override
			public void onConfirm() {
				CommonApi.getUserManager().login(BeComeVipActivity.this);
			}

			@Override
			public void onCancel() {

			}
		});
		confirmDialog.setNoButtonText(R.string.next_time);
		confirmDialog.setYesButtonText(R.string.login_now);
		confirmDialog.show();
	}

	/**
	 * The list passed in is changed in place. In the non-debug path it is the same list as
	 * vipPrices, so removed subscriptions leave that list too.
	 */
	private void applyPriceList(List<VipPrice> priceList) {
		// 不支持订阅商品时移除订阅商品
		if (!PayManager.getInstance().isSupported(PayService.ProductType.SUBSCRIBE)) {
			List<VipPrice> remove = new ArrayList<>();
			for (VipPrice vipPrice : priceList) {
				if (vipPrice.isIs_subscription()) {
					remove.add(vipPrice);
				}
			}
			priceList.removeAll(remove);
		}

		priceAdapter.setPriceList(priceList);
		buyView.setEnabled(true);
		buyButton.setEnabled(true);
		buyLayout.setEnabled(true);
		// The buy controls are enabled only here, after the adapter holds a list, and the selected
		// price is displayed straight away.
		showPrice(priceAdapter.getSelectedPrice());
	}

	private void refreshUserViews() {
		// Broadcasts and the async user refresh can arrive after destruction, when the views must
		// no longer be touched.
		if(isDestroyed()){
			return;
		}
		User2 user = CommonApi.getUserManager().getUser();
		if(user!=null&&CommonApi.getUserManager().isVip()){
			user.getExpired_at().contains("always");
		}
		if (user != null) {
			userNameView.setText(user.getE_name());
			HeadImageUtils.loadHeadImage(user,this,userHeadView);
			buyView.setText(R.string.buy);
			buyButton.setText(R.string.buy);
			// The cancel-subscription link is shown only to subscribed users; logged-out users
			// never see it.
			if(CommonApi.getUserManager().isSubscribed()){
				cancelSubscribeView.setVisibility(View.VISIBLE);
			}else{
				cancelSubscribeView.setVisibility(View.GONE);
			}
		} else {
			userNameView.setText(R.string.no_login);
			userHeadView.setImageResource(R.drawable.head_portrait);
			currentVipExpireView.setVisibility(View.GONE);
			cancelSubscribeView.setVisibility(View.GONE);
		}
		updateVipExpireView();
	}

	private void updateVipExpireView() {
		if (CommonApi.getUserManager().isVip()) {
			currentVipExpireView.setVisibility(View.VISIBLE);
			// A permanent VIP's expiry contains "always" and is shown as permanent without parsing
			// it as a date.
			if(CommonApi.getUserManager().getUser().getExpired_at().contains("always")){
				currentVipExpireView.setText(R.string.vip_permanent_expire);
				return;
			}
			String expire = TimeUtils.formatIsoDate(CommonApi.getUserManager().getUser().getExpired_at());
			// An expiry that cannot be formatted hides the line instead of showing an empty date.
			if(expire!=null) {
				currentVipExpireView.setText(getString(R.string.vip_expire_time,expire));
			}else {
				currentVipExpireView.setVisibility(View.GONE);
			}
			userVipIcon.setVisibility(View.VISIBLE);
		} else {
			currentVipExpireView.setVisibility(View.GONE);
			userVipIcon.setVisibility(View.GONE);
		}
	}

	private void sortByPreferential(List<VipPrice> priceList) {
		Collections.sort(priceList, new Comparator<VipPrice>() {
			@Override
			public int compare(VipPrice o1, VipPrice o2) {
				// Sorts by descending preferential value. For example, values 30 and 10 compare as
				// 10 - 30 = -20, so the 30 comes first. Collections.sort is stable, so ties keep
				// their incoming order.
				return (int) (o2.getPreferential() - o1.getPreferential());
			}
		});
	}

	// 清空特惠数据
	private void clearDiscount(){
		if(discount==null)
			return;
		// Setting the expiry to -1 makes the next loadProducts see the timed offer as expired, and
		// the cleared flag is saved to the same cache path.
		discount.setOpenDiscountTime(-1L);
		discount.setExpireDate(-1L);
		discount.setHasDiscounts(false);
		JsonCache.writeObject(discount, CommonDialogManager.getDiscountCachePath());
		// Reports the used discount with the EXTRA_TIMING extra, or "unknown" when it is missing.
		// The result is ignored.
		new ConfigAPi(this).useDiscount(getIntent()!= null && getIntent().getStringExtra("EXTRA_TIMING") != null ? getIntent().getStringExtra("EXTRA_TIMING") : "unknown", discount.getId()).subscribe(new Observer<ResponseResult<String>>() {
			@Override
			public void onSubscribe(Disposable d) {
				
			}

			@Override
			public void onNext(ResponseResult<String> stringResponseResult) {
				
			}

			@Override
			public void onError(Throwable e) {
				
			}

			@Override
			public void onComplete() {
				
			}
		});
	}

	@Override
	public void onBackPressed() {
		// checkDiscount may show a discount dialog instead. The activity goes back only when the
		// callback reports onSkip.
		CommonDialogManager.getInstance().checkDiscount(this, "ENTRY_EXIT_VIP", new CommonDialogManager.DiscountCallback() {
			@Override
			public void onSkip() {
				BeComeVipActivity.super.onBackPressed();
			}

			@Override
			public void onShow() {

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close_iv) {
			// The close icon follows the same rule as the back button: the screen finishes only on
			// onSkip.
			CommonDialogManager.getInstance().checkDiscount(this, "ENTRY_EXIT_VIP", new CommonDialogManager.DiscountCallback() {
				@Override
				public void onSkip() {
					finish();
				}

				@Override
				public void onShow() {

				}
			});
		} else if (v.getId() == R.id.buy || v.getId() == R.id.buy_button || v.getId() == R.id.buy_ll) {
			startPurchase();
		} else if (v.getId() == R.id.more_questions || v.getId() == R.id.tv_feedback) {
			// If showFeedbackIfAvailable reports true, the feedback was handled there and the
			// question list is not opened.
			if (CommonDialogManager.showFeedbackIfAvailable(this))
				return;
			startActivity(new Intent(BeComeVipActivity.this, MoreQuestionActivity.class));
		} else if (v.getId() == R.id.feedback) {
			if (CommonDialogManager.showFeedbackIfAvailable(this))
				return;
			startActivity(new Intent(BeComeVipActivity.this, NewFeedBackActivity.class));
		} else if (v.getId() == R.id.subscribe_doc_tv) {
			Locale locale = getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			String country = locale.getCountry();
			LordaviaWebViewActivity.start(BeComeVipActivity.this, FeedbackHelper.getInstance().getPrivacyUrl(), getString(R.string.vip_about));
		} else if (v.getId() == R.id.vip_agreement) {
			LordaviaWebViewActivity.start(BeComeVipActivity.this, FeedbackHelper.getInstance().getShareText(), getString(R.string.vip_agreement_title));
		} else if (v.getId() == R.id.vip_subscription_agreement) {
			LordaviaWebViewActivity.start(BeComeVipActivity.this, FeedbackHelper.getInstance().getAgreementUrl(), getString(R.string.vip_subscription_title));
		} else if (v.getId() == R.id.cancel_subscribe_tv) {
			PayChannel.PayType payType = null;
			User2 user = CommonApi.getUserManager().getUser();
			if (user == null) {
				return;
			}
			// Pay method 2 maps to Huawei Pay, 4 to Alipay and 6 to WeChat Pay. Any other value,
			// or a missing user, does nothing.
			if (user.getPay_method() == 2) {
				payType = PayChannel.PayType.HUAWEI_PAY;
			} else if (user.getPay_method() == 4) {
				payType = PayChannel.PayType.ALI_PAY;
				// 支付宝取消
			} else if (user.getPay_method() == 6) {
				payType = PayChannel.PayType.WECHAT_PAY;
			}
			if (payType == null) {
				return;
			}
			// Alipay subscriptions are cancelled in-app through the dialog chain; other channels
			// are passed to PayManager.restore.
			if (payType == PayChannel.PayType.ALI_PAY) {
				showCancelSubscribeDialog();
			} else {
				PayManager.getInstance().restore(payType);
			}
		} else if (v.getId() == R.id.iv_to_up) {
			scrollView.smoothScrollTo(0,0);
		} else if (v.getId() == R.id.user_head||v.getId() == R.id.user_name) {
			CommonApi.getUserManager().login(BeComeVipActivity.this);
		}
	}
}
