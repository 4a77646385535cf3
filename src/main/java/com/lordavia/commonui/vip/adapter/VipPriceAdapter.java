/*
 * Backs a RecyclerView of VIP price options and tracks one selected option. setPriceList copies
 * the given list, preselects a price and refreshes the view. Tapping an item makes it the
 * selection, redraws all items and tells the PriceSelectListener. The item layout and size depend
 * on FeedbackHelper's style. Sizes are fractions of the screen dimensions read once in the
 * constructor, and getSelectedPrice lets the host read the current choice.
 */
package com.lordavia.commonui.vip.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.commonapi.entiy.VipPrice;
import com.lordavia.commonui.FeedbackHelper;
import com.lordavia.commonui.R;

import java.util.ArrayList;
import java.util.List;

public class VipPriceAdapter extends RecyclerView.Adapter<VipPriceAdapter.ViewHolder> {
    private List<VipPrice> prices = new ArrayList<>();
    /**
     * onBindViewHolder compares this by reference, so it highlights an item only when it is the
     * same object held in prices.
     */
    private VipPrice selectedPrice;
    private Context context;
    private PriceSelectListener priceSelectListener;
    private int screenWidth, screenHeight;
    public VipPriceAdapter(Context context) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public VipPrice getSelectedPrice(){
        return selectedPrice;
    }

    @NonNull
    @Override
    public VipPriceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both comparison styles inflate the two-row layout; any other style uses the default item
        // layout.
        if(FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_TWO_ROW) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.vip_price_item_two_row, parent, false));
        }else if(FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_ONE_ROW){
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.vip_price_item_two_row, parent, false));
        }else {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.vip_price_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull VipPriceAdapter.ViewHolder holder, int position) {
        VipPrice vipPrice = prices.get(position);
        if(selectedPrice == vipPrice){
            holder.itemView.setSelected(true);
        }else {
            holder.itemView.setSelected(false);
        }
        holder.vipTimeText.setText(vipPrice.getName());
        // A non-empty showPrice means the server's display strings are used as given. Otherwise
        // the numeric prices are divided by 100. For example, price 1990 shows "19.9", and
        // original price 2990 shows "29.90" through the %.2f format.
        if(!TextUtils.isEmpty(vipPrice.getShowPrice())){
            holder.priceUnitText.setText(vipPrice.getShowUnit());
            holder.priceText.setText(vipPrice.getShowPrice());
            holder.originalPriceText.setText(context.getString(R.string.price_org, vipPrice.getShowOriginalPrice()));
            // The original price is struck through only when it differs from the selling price.
            if(vipPrice.getOriginal_price() != vipPrice.getPrice()) {
                holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }else{
            holder.priceUnitText.setText(context.getString(R.string.currency_unit));
            holder.priceText.setText(String.valueOf(vipPrice.getPrice() / 100.0f));
            holder.originalPriceText.setText(context.getString(R.string.price_org, String.format("%.2f",vipPrice.getOriginal_price()/100.0f)));
            if(vipPrice.getOriginal_price() != vipPrice.getPrice()) {
                holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        if(!vipPrice.isIs_promotion()){
            holder.discountText.setVisibility(View.GONE);
        }else{
            holder.discountText.setVisibility(View.VISIBLE);
            holder.discountText.setText(R.string.flash_sales);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position can be stale. A
                // negative value means the holder is no longer laid out, so the click is ignored.
                int pos = holder.getAdapterPosition();
                if(pos < 0) return;
                selectedPrice = prices.get(pos);
                // The whole list is redrawn so that the old item loses its highlight and the new
                // one gains it.
                notifyDataSetChanged();
                if(priceSelectListener != null)
                    priceSelectListener.onPriceSelected(selectedPrice);
            }
        });

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // On a 1080-pixel-wide screen, the two-row style gives about 464 px and the one-row style
        // 248 px. The default style also sets the height to 26% of the screen height, about 608 px
        // on a 2340-pixel screen.
        if(FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_TWO_ROW) {
            lp.width = (int) (screenWidth * 0.43f);
        }else if(FeedbackHelper.getInstance().getStyle() == FeedbackHelper.FeedbackStyle.STYLE_COMPARISON_ONE_ROW){
            lp.width = (int) (screenWidth * 0.23f);
        }else{
            lp.height = (int) (screenHeight * 0.26f);
            lp.width = (int) (screenWidth * 0.23f);
        }

        holder.itemView.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return prices.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView vipTimeText;
        TextView priceUnitText;
        TextView priceText;
        TextView originalPriceText;
        TextView discountText;
        View itemView;

        ViewHolder(View itemView) {
            super(itemView);
            vipTimeText = itemView.findViewById(R.id.vip_time_tv);
            priceUnitText = itemView.findViewById(R.id.vip_price_unit);
            priceText = itemView.findViewById(R.id.price_tv);
            originalPriceText = itemView.findViewById(R.id.origin_price);
            discountText = itemView.findViewById(R.id.discount_tv);
            this.itemView = itemView;
        }
    }

    /**
     * The caller's list is copied, so later changes to it do not reach the adapter. A promotional
     * price replaces any earlier selection. Otherwise a selection kept from an earlier call stays,
     * and only a null selection falls back to the first entry.
     */
    public void setPriceList(List<VipPrice> prices) {
        this.prices.clear();
        this.prices.addAll(prices);
        for(VipPrice price : this.prices){
            if(price.isIs_promotion()){
                selectedPrice = price;
                break;
            }
        }
        if(selectedPrice == null && !this.prices.isEmpty()){
            selectedPrice = this.prices.get(0);
        }
        notifyDataSetChanged();
    }

    public void setPriceSelectListener(PriceSelectListener listener) {
        priceSelectListener = listener;
    }

    /**
     * This is called only after a tap changes the selection, not when setPriceList preselects a
     * price.
     */
    public interface PriceSelectListener{
        void onPriceSelected(VipPrice price);
    }
}
