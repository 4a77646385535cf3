/*
 * Turns the server's order-verification and order-query responses into the pay SDK's PayResult and
 * PayOrder types. createPayService builds a PayService.OrderRequester. Its createOrder sends a
 * purchase's trade number and receipt to the user manager for verification and maps the reply
 * through payResultMapper. Its queryOrder asks the server for an order and wraps the returned out
 * trade number in a PayOrder. Both helpers are static and keep no state between calls.
 */
package com.lordavia.commonui.vip;

import androidx.annotation.Nullable;

import com.lordavia.commonapi.CommonApi;
import com.lordavia.commonapi.entiy.HuaweiPayOrderInfo;
import com.lordavia.commonapi.entiy.PayOrderResult;
import com.lordavia.commonapi.entiy.ResponseResult;
import com.lordavia.commonapi.util.Logger;
import com.lordavia.opensdk.core.pay.PayService;
import com.lordavia.opensdk.core.pay.dto.PayOrder;
import com.lordavia.opensdk.core.pay.dto.PayResult;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

public class VipPayHelper {
    /**
     * The mapped status is SUCCESS only when the HTTP code is 0 and pay_result is 0, which gives
     * code 1000. pay_result 2 gives 10015, and any other pay_result gives 1001. Missing data or a
     * non-zero HTTP code gives 1008. For example, HTTP code 0 with pay_result 2 yields FAILED,
     * code 10015, and the server's reason as the message.
     */
    protected static Function<ResponseResult<PayOrderResult>, PayResult> payResultMapper(){
        return new Function<ResponseResult<PayOrderResult>, PayResult>() {
            @Override
            public PayResult apply(@NonNull ResponseResult<PayOrderResult> responseResult) throws Exception {
                // Starting from FAILED means every branch except pay_result 0 leaves the status
                // failed, and only the code differs.
                PayResult payResult = new PayResult(PayResult.ResultStatus.FAILED);
                if(responseResult.getCode() == 0){
                    //http 请求成功
                    PayOrderResult payResult1 = responseResult.getData();
                    if(payResult1 != null){
                        if(payResult1.getPay_result() == 0) {
                            //订单支付成功
                            payResult.setCode(1000);
                            payResult.setResult(PayResult.ResultStatus.SUCCESS);
                        }else if(payResult1.getPay_result() == 2){
                            // This case gets its own code, but the status stays FAILED.
                            payResult.setCode(10015);
                        }else{
                            //其他，订单支付失败
                            payResult.setCode(1001);
                        }
                    }else{
                        //服务器未返回支付订单结果
                        payResult.setCode(1008);
                    }
                    // The reason is copied into the message for every pay_result value, not just
                    // failures.
                    if(payResult1 != null){
                        Logger.info("requestPayResult success getPay_result:" + payResult1.getPay_result() + ",Reason:" + payResult1.getReason());
                        payResult.setMessage(payResult1.getReason());
                    }
                }else{
                    //http 请求失败
                    payResult.setCode(1008);
                    // With no order data, the message carries the server's code and msg so the
                    // failure can be traced.
                    payResult.setMessage("requestPayResult failed code:" + responseResult.getCode() + ",msg:" + responseResult.getMsg());
                }
                Logger.info("Code:" + payResult.getCode() + ",msg:" + payResult.getMessage());
                return payResult;
            }
        };
    }

    protected static PayService.OrderRequester createPayService() {
        return new PayService.OrderRequester() {
            @Override
            public Observable<PayResult> createOrder(String phoneType, int payChannel, PayResult purchaseResult, PayService.ProductType productType) {
                // Only PURCHASE goes to verifyPurchase; every other product type is verified as a
                // subscription. Both paths use the same result mapping.
                if(productType == PayService.ProductType.PURCHASE)
                    return CommonApi.getUserManager().verifyPurchase(purchaseResult.getTradeNo(), purchaseResult.getReceipt(), payChannel).map(payResultMapper());
                else return CommonApi.getUserManager().verifySubscription(purchaseResult.getTradeNo(), purchaseResult.getReceipt(), payChannel).map(payResultMapper());
            }

            @Override
            public Observable<PayOrder> queryOrder(String phoneType, int payChannel, PayService.ProductType productType) {
                return CommonApi.getUserManager().requestPayOrder(phoneType, payChannel).map(new Function<ResponseResult<HuaweiPayOrderInfo>, PayOrder>() {
                    @Nullable
                    @Override
                    public PayOrder apply(ResponseResult<HuaweiPayOrderInfo> huaweiPayOrderInfoResponseResult) throws Exception {
                        // Only a zero response code produces an order, built from the out trade
                        // number; any other code makes the mapper return null.
                        if(huaweiPayOrderInfoResponseResult.getCode() == 0){
                            HuaweiPayOrderInfo orderInfo = huaweiPayOrderInfoResponseResult.getData();
                            return PayOrder.create().setOrderNo(orderInfo.getOut_trade_no());
                        }
                        return null;
                    }
                });
            }
        };
    }
}
