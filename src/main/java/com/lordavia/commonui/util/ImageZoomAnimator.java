/*
 * Animates an ImageView from the visible bounds of a small source view up to a container's bounds,
 * and back when the enlarged image is tapped. zoomIn measures both rectangles relative to the
 * container, stretches the source rectangle to the container's aspect ratio, then animates
 * position and one uniform scale with the pivot at the top-left. The running AnimatorSet is kept
 * in a field, so a new zoom-in or a tap cancels it first. The zoom-out restores the source, hides
 * the image view and any extra view, and notifies the dismiss listener.
 */
package com.lordavia.commonui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lordavia.commonui.R;

/**
 * 功能：“放大 - 缩小” 动画
 *
 */
public class ImageZoomAnimator {

    /**
     * 属性初始化区域
     */

    //被放大的源View
    private  View sourceView;
    //图片容器 - 即展示 放大过程中”小图“、”大图“的容器
    private final ViewGroup container;
    //当前放大的ImageView
    private final ImageView imageView;
    /**
     * The set currently running, or null; both zoom directions store theirs here, and their
     * listeners reset it to null on end or cancel.
     */
    private AnimatorSet animatorSet;
    // 动画时间
    private final int duration;
    //周边的View
    private View extraView;
    /**
     * Told after the zoom-out ends or is cancelled; no call is made while it is null.
     */
    private DismissListener dismissListener;

    /**
     * duration is in milliseconds and is used for both the zoom-in and the zoom-out.
     */
    public ImageZoomAnimator(ViewGroup container, ImageView imageView, int duration) {
        this.container = container;
        this.imageView = imageView;
        this.duration = duration;
    }

    /**
     * Both views need to be laid out and visible, since the rectangles come from
     * getGlobalVisibleRect.
     */
    public void zoomIn(final View source) {
        this.sourceView = source;
        // 如果动画正在进行，则取消
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        // 计算小图的缩放比例

        // 缩放源
        final Rect sourceRect = new Rect(); // 源Rect
        // 显示目标
        final Rect targetRect = new Rect(); // 目标Rect
        // 偏移值
        final Point globalOffset = new Point(); // 全局偏移量

        //获取小图的Rect和全局偏移量
        source.getGlobalVisibleRect(sourceRect);
        // The container's global offset is then subtracted from both rectangles, so both are
        // measured from the container's top-left corner.
        container.getGlobalVisibleRect(targetRect, globalOffset);

        //去除偏移量
        sourceRect.offset(-globalOffset.x, -globalOffset.y);
        targetRect.offset(-globalOffset.x, -globalOffset.y);

        float widthScale, heightScale;//长宽比例

        //按照放大后图片的宽高比例，计算屏幕中显示的图片的实际宽高，已经和原图片比较后，生成缩放的比例
        if((float) targetRect.width() / targetRect.height() > (float) sourceRect.width() / sourceRect.height()){//按照高度计算
            heightScale = (float) sourceRect.height() / targetRect.height();//缩放比例=原图片的高度/当前屏幕实际上显示的图片高度
            float ratio = targetRect.width() * heightScale;//计算出实际上显示的宽度
            float offset = (ratio - sourceRect.width()) / 2;//计算偏移量
            // Rect fields are int, so the compound assignment truncates the float offset.
            sourceRect.left -= offset;//往偏移左边移动
            sourceRect.right += offset;
            widthScale = heightScale;//缩放比例
        }else{//按照宽度计算
            widthScale = (float) sourceRect.width() / targetRect.width();//计算缩放比例
            float ratio = targetRect.height() * widthScale;//计算当前屏幕实际显示的高度
            float offset = (ratio - sourceRect.height()) / 2;//计算需要偏移量的高度
            sourceRect.top -= offset;//往上移偏移量
            sourceRect.bottom += offset;
            heightScale = widthScale;
        }

        // The thumbnail is hidden while the enlarged copy is shown; the zoom-out listeners set it
        // back to 1.
        source.setAlpha(0f);
        imageView.setVisibility(View.VISIBLE);
        // With the pivot at the top-left, placing X/Y at the source rect's corner and scaling by
        // widthScale makes the image view exactly cover the expanded source rect when the
        // animation starts.
        imageView.setPivotX(0);//X坐标原点为最左边
        imageView.setPivotY(0);//y坐标原点为最上面

        //生成大图片缩放动画：sourceRect将图片从当前放大的比例放到正常大小，往目标位置移动（targetRect）
        AnimatorSet animatorSet = new AnimatorSet();
        // heightScale always equals widthScale, so the image scales uniformly and is never
        // stretched.
        animatorSet.play(ObjectAnimator.ofFloat(imageView, View.X, sourceRect.left, targetRect.left))
                .with(ObjectAnimator.ofFloat(imageView, View.Y, sourceRect.top, targetRect.top))
                .with(ObjectAnimator.ofFloat(imageView, View.SCALE_X, widthScale, 1))
                .with(ObjectAnimator.ofFloat(imageView, View.SCALE_Y, heightScale, 1));
        animatorSet.setDuration(duration);//设置动画时间
        animatorSet.setInterpolator(new DecelerateInterpolator());//设置动画插值器
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                ImageZoomAnimator.this.animatorSet = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ImageZoomAnimator.this.animatorSet = null;
                // Also reached after a cancel, because Animator.cancel ends the animation too, so
                // a tap during the zoom-in still sets this background; the zoom-out clears it when
                // it starts.
                ImageZoomAnimator.this.imageView.setBackgroundColor(
                        imageView.getContext().getResources().getColor(com.lordavia.core.R.color.colorPrimaryTranslucent));
            }
        });
        animatorSet.start();

        // Stored after start so the tap handler and a later zoomIn can cancel it.
        ImageZoomAnimator.this.animatorSet = animatorSet;

        final float widthPercent = widthScale;
        final float heightPercent = heightScale;
        //点击关闭大图时，重新生成View将大图变为原始小图
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ImageZoomAnimator.this.animatorSet != null) {
                    ImageZoomAnimator.this.animatorSet.cancel();
                }
                AnimatorSet animatorSet = new AnimatorSet();
                // Only end values are given, so each property animates from its current value, and
                // a tap during the zoom-in reverses from wherever the image is.
                animatorSet.play(ObjectAnimator.ofFloat(imageView, View.X, sourceRect.left))
                        .with(ObjectAnimator.ofFloat(imageView, View.Y, sourceRect.top))
                        .with(ObjectAnimator.ofFloat(imageView, View.SCALE_X, widthPercent))
                        .with(ObjectAnimator.ofFloat(imageView, View.SCALE_Y, heightPercent));
                animatorSet.setDuration(duration);
                animatorSet.setInterpolator(new DecelerateInterpolator());
                animatorSet.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        source.setAlpha(1f);//显示原来的小图
                        imageView.setVisibility(View.GONE);//隐藏大图
                        if(extraView != null){
                            extraView.setVisibility(View.GONE);
                        }
                        ImageZoomAnimator.this.animatorSet = null;
                        if (dismissListener != null) {
                            dismissListener.onDismissed();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        source.setAlpha(1f);
                        ImageZoomAnimator.this.imageView.setVisibility(View.GONE);
                        if(extraView != null){
                            extraView.setVisibility(View.GONE);
                        }
                        ImageZoomAnimator.this.animatorSet = null;
                        if (dismissListener != null) {
                            dismissListener.onDismissed();
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Removes the translucent background set when the zoom-in ended.
                        imageView.setBackground(null);
                    }
                });
                animatorSet.start();
                ImageZoomAnimator.this.animatorSet = animatorSet;
            }
        });
    }

    //使用Glide加载Uri图片，并实现放大的动画
    public void loadImageFromUri(View sourceView, Uri uri) {
        // Glide loads asynchronously, so the zoom starts at once with the placeholder shown and
        // the image appears once it has loaded.
        Glide.with(container.getContext()).load(uri).placeholder(R.drawable.feedback_iv_defalut).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        zoomIn(sourceView);
    }

    //使用Glide加载地址图片，并实现放大的动画
    public void  loadImageFromUrl(View sourceView, String url) {
        Glide.with(container.getContext()).load(url).placeholder(R.drawable.feedback_iv_defalut)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        zoomIn(sourceView);
    }

    public interface DismissListener {
        void onDismissed();
    }
}
