/*
 * Exposes one Retrofit proxy for the server's user, login, repair, question, token, VIP and order
 * endpoints, built on BaseApiClient so each call gets its shared headers and envelope handling.
 * The constructor creates the proxy against the given base URL, and callers reach the methods
 * through getApi. Each method returns an RxJava Observable that sends nothing until subscribed.
 * Its response is parsed by JsonResponseConverter into a ResponseResult of the listed type, or it
 * fails with a token exception, a request exception or an IOException.
 */
package com.lordavia.commonapi;

import android.content.Context;

import com.lordavia.commonapi.entiy.BaiduToken;
import com.lordavia.commonapi.entiy.HuaweiPayOrderInfo;
import com.lordavia.commonapi.entiy.NewRepairResult;
import com.lordavia.commonapi.entiy.PayOrderResult;
import com.lordavia.commonapi.entiy.QuestionBean;
import com.lordavia.commonapi.entiy.RepairDetail;
import com.lordavia.commonapi.entiy.RepairHistoryBean;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.entiy.ToutiaoAccessResult;
import com.lordavia.commonapi.entiy.User2;
import com.lordavia.commonapi.entiy.UserAndVipTime;
import com.lordavia.commonapi.entiy.VipProducts;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class CommonApiService extends BaseApiClient {
    /**
     * Created once in the constructor; every caller shares this proxy and its HTTP client.
     */
    private final Endpoints api;

    /**
     * Retrofit rejects a malformed endpoint when building. Every path below starts with "/", so
     * only the scheme, host and port of endpoint are used and any path it carries is replaced.
     */
    public CommonApiService(Context context, String endpoint) {
        super(context);
        api = createService(endpoint, Endpoints.class);
    }

    public Endpoints getApi() {
        return api;
    }

    /**
     * Calls run on the subscribing thread unless the caller applies a scheduler. Form methods send
     * their arguments as URL-encoded fields; Retrofit omits null object fields, while int fields
     * are always sent.
     */
    public interface Endpoints {

        /**
         * repairId replaces {id} and is URL-encoded by Retrofit, so "a b" becomes "a%20b" in the
         * path.
         */
        @GET("/api/v5/repairs/{id}")
        @Headers("Accept-Encoding: application/json")
        Observable<ResponseResult<RepairDetail>> getRepairDetail(@Path("id") String repairId);

        /**
         * The phone comes with the code and code_token pair, which the form sends as separate
         * fields.
         */
        @FormUrlEncoded
        @POST("/api/v2/user/set_phone")
        Observable<ResponseResult<User2>> setPhone(@Field("phone") String phone,
                                                   @Field("code") String code,
                                                   @Field("code_token") String codeToken);

        /**
         * A POST with no parameters sends an empty body; the caller is identified only by the
         * interceptor's headers.
         */
        @POST("/api/v6/token/get_huawei_assets_token")
        Observable<ResponseResult<BaiduToken>> getHuaweiAssetsToken();

        /**
         * The password travels as a form field in the request body, beside the device id and the
         * code pair.
         */
        @FormUrlEncoded
        @POST("/api/v3/user/email_register")
        Observable<ResponseResult<User2>> registerByEmail(@Field("device_id") String deviceId,
                                                          @Field("email") String email,
                                                          @Field("password") String password,
                                                          @Field("code") String code,
                                                          @Field("code_token") String codeToken);

        /**
         * sex is an int and is always sent; a null image, name, email or birthday is left out of
         * the form.
         */
        @FormUrlEncoded
        @POST("/api/v2/user/update_user_info")
        Observable<ResponseResult<User2>> updateUserInfo(@Field("e_image") String imgUrl,
                                                         @Field("e_image_type") String imgType,
                                                         @Field("e_name") String userName,
                                                         @Field("e_email") String email,
                                                         @Field("e_sex") int sex,
                                                         @Field("e_birthday") String birthday);

        @FormUrlEncoded
        @POST("/api/v6/user/login_by_qq")
        Observable<ResponseResult<UserAndVipTime>> loginByQq(@Field("access_token") String accessToken);

        /**
         * Both int flags are always sent, so 1 and 0 add "is_international=1&is_refresh=0" to the
         * body.
         */
        @FormUrlEncoded
        @POST("/api/v6/user/login_by_huawei")
        Observable<ResponseResult<UserAndVipTime>> loginByHuawei(@Field("device_id") String deviceId
                , @Field("id_token") String idToken
                , @Field("authorization_code") String authorizationCode
                , @Field("open_id") String openId
                , @Field("is_international") int isInternational
                , @Field("is_refresh") int isRefresh);

        @FormUrlEncoded
        @POST("/api/v2/user/register")
        Observable<ResponseResult<User2>> registerByPhone(@Field("device_id") String deviceId,
                                                          @Field("phone") String phone,
                                                          @Field("password") String password,
                                                          @Field("code") String code,
                                                          @Field("code_token") String codeToken);

        /**
         * size goes into the URL: 10 gives /api/v5/questions?size=10. The inner "data" is parsed
         * as a list.
         */
        @GET("/api/v5/questions")
        @Headers("Accept-Encoding: application/json")
        Observable<ResponseResult<List<QuestionBean>>> getQuestions(@Query("size") int size);

        /**
         * The authorization value is sent as a form field, separate from the Authorization header
         * the interceptor may add.
         */
        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v6/token/get_toutiao_access_token")
        Observable<ResponseResult<ToutiaoAccessResult>> getToutiaoAccessToken(@Field("authorization") String authorization);

        /**
         * With ResponseResult<String>, the inner envelope is parsed by Gson rather than the
         * scalars converter.
         */
        @POST("/api/v3/user/destroy")
        Observable<ResponseResult<String>> destroy();

        @GET("/api/v5/repairs")
        @Headers("Accept-Encoding: application/json")
        Observable<ResponseResult<List<RepairHistoryBean>>> getRepairHistory();

        /**
         * The repair id goes into the path and the reply content and images into the form body.
         */
        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v5/repairs/{id}/reply")
        Observable<ResponseResult<RepairDetail>> replyRepair(@Path("id") String repairId,
                                                             @Field("issue_content") String issueContent,
                                                             @Field("image_type") String imageType,
                                                             @Field("issue_images") String issueImages);

        /**
         * goods is a single string field; is_international is always sent as an int.
         */
        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v6/orders/huawei_unified_order")
        Observable<ResponseResult<HuaweiPayOrderInfo>> createHuaweiOrder(@Field("goods") String goods,
                                                                         @Field("is_international") int isInternational);

        @FormUrlEncoded
        @POST("/api/v6/user/login_by_wechat")
        Observable<ResponseResult<UserAndVipTime>> loginByWechat(@Field("code") String code);

        @FormUrlEncoded
        @POST("/api/v3/user/email_login")
        Observable<ResponseResult<UserAndVipTime>> loginByEmail(@Field("device_id") String deviceId,
                                                                @Field("email") String email,
                                                                @Field("password") String password);

        /**
         * Both keys are sent as form fields in the body.
         */
        @FormUrlEncoded
        @POST("/api/v1/gettoken")
        Observable<ResponseResult<String>> fetchToken(@Field("app_key") String appKey, @Field("secret_key") String appSecret);

        @POST("/api/v6/user/activate")
        Observable<ResponseResult<String>> activateUser();

        /**
         * A PUT with no parameters also sends an empty body.
         */
        @Headers("Accept-Encoding: application/json")
        @PUT("/api/v5/repairs/{id}/finish")
        Observable<ResponseResult<String>> finishRepair(@Path("id") String repairId);

        @FormUrlEncoded
        @POST("/api/v2/user/send_reset_email")
        Observable<ResponseResult<String>> sendResetEmail(@Field("email") String email);

        /**
         * The language field travels in the form, apart from the language header built from the
         * device locale.
         */
        @FormUrlEncoded
        @POST("/api/v3/user/send_validation_email")
        Observable<ResponseResult<String>> sendValidationEmail(@Field("email") String email, @Field("language") String language);

        @POST("/api/v2/user/get_user_info")
        Observable<ResponseResult<User2>> getUserInfo();

        /**
         * issueType is always sent; null text fields such as contact or order_info are omitted.
         */
        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v5/repairs")
        Observable<ResponseResult<NewRepairResult>> createRepair(@Field("issue_type") int issueType,
                                                                 @Field("issue_content") String issueContent,
                                                                 @Field("image_type") String imageType,
                                                                 @Field("issue_images") String issueImages,
                                                                 @Field("contact") String contact,
                                                                 @Field("order_info") String orderInfo);

        /**
         * Shares its field names with verifyHuaweiPurchase; the two differ only in path.
         */
        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v6/orders/verify_huawei_pay_subscription")
        Observable<ResponseResult<PayOrderResult>> verifyHuaweiSubscription(@Field("inAppPurchaseData") String inAppPurchaseData,
                                                                            @Field("inAppPurchaseDataSignature") String inAppPurchaseDataSignature,
                                                                            @Field("is_international") int isInternational);

        @FormUrlEncoded
        @POST("/api/v2/user/set_email")
        Observable<ResponseResult<String>> setEmail(@Field("email") String email);

        /**
         * account is one field for the login identifier, sent with the code pair and the new
         * password.
         */
        @FormUrlEncoded
        @POST("/api/v2/user/forget_password")
        Observable<ResponseResult<User2>> resetPassword(@Field("account") String account,
                                                        @Field("code") String code,
                                                        @Field("code_token") String codeToken,
                                                        @Field("new_password") String password);

        /**
         * type is an Integer, so a null value drops the field, unlike the int parameters
         * elsewhere.
         */
        @FormUrlEncoded
        @POST("/api/v2/user/get_captcha")
        Observable<ResponseResult<String>> getCaptcha(@Field("phone") String phone, @Field("type") Integer type);


        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v6/orders/verify_huawei_pay_purchase")
        Observable<ResponseResult<PayOrderResult>> verifyHuaweiPurchase(@Field("inAppPurchaseData") String inAppPurchaseData,
                                                                        @Field("inAppPurchaseDataSignature") String inAppPurchaseDataSignature,
                                                                        @Field("is_international") int isInternational);

        /**
         * Mixes query and form: 1 and "abc" send POST /api/v6/vips/products?is_international=1
         * with body discountCommodityId=abc.
         */
        @FormUrlEncoded
        @Headers("Accept-Encoding: application/json")
        @POST("/api/v6/vips/products")
        Observable<ResponseResult<VipProducts>> getVipProducts(@Query("is_international") int isInternational,
                                                               @Field("discountCommodityId") String discountCommodityId);

        @Headers("Accept-Encoding: application/json")
        @POST("/api/v6/orders/alipay_subscription_unsign")
        Observable<ResponseResult<String>> unsignAlipaySubscription();

        @FormUrlEncoded
        @POST("/api/v3/user/login")
        Observable<ResponseResult<UserAndVipTime>> loginByPhone(@Field("device_id") String deviceId,
                                                                @Field("phone") String phone,
                                                                @Field("password") String password);

        /**
         * The old user token goes in the form body, while any current user token still rides in
         * the User-token header.
         */
        @FormUrlEncoded
        @POST("/api/v2/token/user")
        Observable<ResponseResult<String>> transferUserToken(@Field("old_user_token") String oldUserToken);

        /**
         * Like the other login calls, the result is parsed as UserAndVipTime.
         */
        @FormUrlEncoded
        @POST("/api/v6/user/login_by_alipay")
        Observable<ResponseResult<UserAndVipTime>> loginByAlipay(@Field("auth_code") String authCode);
    }
}
