/*
 * Static helpers that start Glide loads into an ImageView, each combining a choice of cache
 * policy, placeholder, transformation, thumbnail or failure listener. Most public entry points
 * first pass the view's context through contextAble, so no request starts for a finishing or
 * destroyed Activity. A few loaders chain into others: loadImage(String, ImageView) and
 * loadVideoImageCircle retry once through another overload posted on a WeakHandler, and
 * loadBigImage and loadImagePreferred show cache-only thumbnails while the main request runs. The
 * string helpers add image-processing query parameters to http(s) URLs and are what loadBigImage
 * uses to build its size variants.
 */
package com.dorritra.framework.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.dorritra.framework.image.progress.GlideApp;
import com.dorritra.framework.image.progress.GlideRequest;
import com.dorritra.framework.image.transformation.BlurTransformation;
import com.dorritra.framework.utils.LogUtils;
import com.dorritra.framework.utils.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import jp.wasabeef.glide.transformations.CropTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ImageLoadUtil {


    /**
     * Callback for loadImage(Context, String, OnBitmapListener); that method only calls it once a
     * Bitmap has decoded, so it never hears about failures.
     */
    public interface OnBitmapListener {
        void OnResult(Bitmap bitmap);
    }

    /**
     * Placeholder palette for loadImageRound; every entry must stay a string Color.parseColor
     * accepts, or building the placeholder throws.
     */
    private static final String[] colors = new String[]{
            "#77B2CF",
            "#7EA3B0",
            "#A99DCA",
            "#7F9DC1",
            "#98CAAE",
            "#E2D0EB"};

    /**
     * Math.random() is in [0,1), so with six colors the product is in [0,6) and the cast truncates
     * it to 0..5; for example 0.999 * 6 = 5.994 gives index 5, which is never out of range.
     */
    private static String getRandomColor() {
        int k = (int) (Math.random() * colors.length);
        return colors[k];
    }

    /**
     * The request is bound to the Activity's lifecycle rather than the view's context, so Glide
     * clears it when that Activity stops.
     */
    public static void loadImage(Activity activity, String url, ImageView imageView) {
        if (!contextAble(activity)) return;

        GlideApp.with(activity)
                .load(url)
                .into(imageView);
    }

    /**
     * 加载图片资源
     *
     * @param resId     图片资源 R.drawable.xxx
     * @param imageView 图片控件
     */
    public static void loadImage(int resId, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;

        GlideApp.with(imageView.getContext())
                .load(resId)
                .into(imageView);
    }

    /**
     * 加载图片，并进行高斯模糊处理
     *
     * @param pic       文件路径
     * @param imageView 图片控件
     */
    public static void loadBlurImage(String pic, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;


        // The blur goes through RequestOptions.bitmapTransform, which sets an explicit
        // transformation, so Glide does not add the crop or fit that it would otherwise derive
        // from the view's scaleType.
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(
                new BlurTransformation(imageView.getContext(), 25, 16)
        );

        // DiskCacheStrategy.ALL keeps both the fetched data and the blurred result on disk, so a
        // later call for the same path can skip the network and the blur.
        Glide.with(imageView.getContext())
                .load(pic)
                .dontAnimate()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

                .apply(RequestOptions.bitmapTransform(transformation))
                .into(imageView);
    }


    public static void loadImage(String url, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;

        // On failure the load is retried once, without this listener, through a fresh handler.
        // Returning false still lets Glide apply its own failure handling to the view first.
        WeakHandler mHandler = new WeakHandler();

        // The cast picks the Drawable overload, because a bare null would also match the Fragment
        // overload. That overload sets no listener, so a failing URL is retried at most once.
        Runnable runnable = () -> loadImage(url, imageView, (Drawable) null);

        GlideApp.with(imageView.getContext())
                .load(url)
                .dontAnimate()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // Posting delays the retry until this callback has returned, so the new
                        // load into the same view does not start while Glide is still delivering
                        // this failure.
                        mHandler.post(runnable);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    public static void loadBigImage(String url, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;

        // For a non-http URL all three helpers return the URL unchanged, so the three entries are
        // identical.
        ArrayList<String> thumbnails = new ArrayList<>();
        thumbnails.add(ImageLoadUtil.aliBigUrl(url));
        thumbnails.add(ImageLoadUtil.aliMidUrl(url));
        thumbnails.add(ImageLoadUtil.aliSMUrl(url));
        // Each pass starts the full-size request into the same view, and a new into() on a view
        // replaces the request already there. The request left running is therefore the one from
        // the last pass, whose thumbnail is the small variant.
        for (String thubUrl : thumbnails) {
            // Because the thumbnail request is cache-only, it fails instead of downloading when
            // that variant was never cached, and the view then waits for the full-size image.
            GlideRequest<Drawable> thubReq = GlideApp.with(imageView.getContext()).load(thubUrl)
                    .onlyRetrieveFromCache(true)
                    .dontAnimate()
                    .skipMemoryCache(false);

            GlideApp.with(imageView.getContext()).load(ImageLoadUtil.aliBigUrl(url))
                    .thumbnail(thubReq)
                    .dontAnimate()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);
        }
    }

    public static void loadImagePreferred(String url, ImageView imageView, String file) {
        if (!contextAble(imageView.getContext())) return;

        // The local file only appears as an interim image if Glide already has it cached;
        // otherwise only the url result is shown.
        RequestBuilder<Drawable> thubReq = Glide.with(imageView.getContext()).load(file).onlyRetrieveFromCache(true).dontAnimate().skipMemoryCache(false);

        GlideApp.with(imageView.getContext()).load(url).thumbnail(thubReq).dontAnimate().skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /**
     * Cache-only load: if the URL is not in memory or disk cache the request fails without
     * touching the network, and the listener receives that failure.
     */
    private static void loadImageTry(String url, ImageView imageView, RequestListener<Drawable> requestListener) {
        if (!contextAble(imageView.getContext())) return;


        GlideApp.with(imageView.getContext())
                .load(url)
                .onlyRetrieveFromCache(true)
                .dontAnimate()
                .skipMemoryCache(false)
                .listener(requestListener)
                .into(imageView);
    }

    /**
     * Same cache-only behaviour without a listener, so an uncached URL leaves the view to Glide's
     * default failure display.
     */
    public static void loadImageTry(String url, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;

        GlideApp.with(imageView.getContext())
                .load(url)
                .onlyRetrieveFromCache(true)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    /**
     * The request follows the Fragment's lifecycle, while the guard checks only the view's
     * context.
     */
    public static void loadImage(String url, ImageView imageView, Fragment fragment) {
        if (!contextAble(imageView.getContext())) return;

        Glide.with(fragment)
                .load(url)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    /**
     * 加载图片,默认图片
     *
     * @param url          图片url
     * @param imageView    图片控件
     * @param defaultResId 默认图片
     */
    public static void loadImage(String url, ImageView imageView, int defaultResId) {
        if (!contextAble(imageView.getContext())) return;

        // No error drawable is set, so on failure Glide falls back to showing this placeholder.
        RequestOptions options = new RequestOptions().placeholder(defaultResId);

        GlideApp.with(imageView.getContext())
                .load(url)
                .apply(options)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    /**
     * 加载图片,默认图片
     *
     * @param url          图片url
     * @param imageView    图片控件
     * @param defaultResId 默认图片
     */
    public static void loadImageCircle(String url, ImageView imageView, int defaultResId) {
        if (!contextAble(imageView.getContext())) return;

        // The placeholder is set on the same options as the transformation, but it is not
        // transformed.
        RequestOptions options = new RequestOptions().placeholder(defaultResId).transform(new GlideCircleTransform());

        GlideApp.with(imageView.getContext())
                .load(url)
                .apply(options)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    public static String thumbAliOssUrl(String url, int width) {
        return (url != null && url.startsWith("http")) ? String.format("%s?x-oss-process=image/resize,w_%d", url, width) : url;
    }

    //缩略图
    public static String aliBigUrl(String url) {
        return (url != null && url.startsWith("http")) ? String.format("%s?x-oss-process=style/big", url) : url;
    }

    //头像大图
    public static String aliAvatarBig(String url) {
        // Style "avatar-big"; same pass-through rule as the other helpers.
        return (url != null && url.startsWith("http")) ? String.format("%s?x-oss-process=style/avatar-big", url) : url;
    }

    //头像小图
    public static String aliAvatarSm(String url) {
        // Style "avatar-sm"; same pass-through rule.
        return (url != null && url.startsWith("http")) ? String.format("%s?x-oss-process=style/avatar-sm", url) : url;
    }

    //缩略图
    public static String aliMidUrl(String url) {
        // Style "mid"; second of the three variants used by loadBigImage.
        return (url != null && url.startsWith("http")) ? String.format("%s?x-oss-process=style/mid", url) : url;
    }

    //缩略图
    public static String aliSMUrl(String url) {
        // Style "sm"; the last variant loadBigImage tries, and so the thumbnail that stays active
        // there.
        return (url != null && url.startsWith("http")) ? String.format("%s?x-oss-process=style/sm", url) : url;
    }

    public static void loadImageCircle(String pic, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;

        // MultiTransformation applies its members in order, so the corners are rounded on the
        // 160x160 crop rather than on the full bitmap.
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(
                new CropTransformation(160, 160),
                new RoundedCornersTransformation(120, 0, RoundedCornersTransformation.CornerType.ALL)
        );


        GlideApp.with(imageView.getContext())
                .load(pic)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The model and exception are only logged. Returning false lets Glide
                        // still apply its normal failure display.
                        LogUtils.eTag("ImageLoadUtil", String.format("loadImageCircle failed:%s, exception:%s", model, e));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(RequestOptions.bitmapTransform(transformation))
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    public static void loadImageImCircle(String pic, ImageView imageView, int roundingRadius, int margin, int size) {
        if (!contextAble(imageView.getContext())) return;

        // Only corner rounding is applied here, with no crop, so the bitmap keeps its decoded
        // proportions.
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(
                new RoundedCornersTransformation(roundingRadius, 0,
                        RoundedCornersTransformation.CornerType.ALL)
        );


        GlideApp.with(imageView.getContext())
                .load(pic)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Only the exception message is logged, and the null check keeps a missing
                        // exception from throwing inside the callback.
                        LogUtils.eTag("ImageLoadUtil", String.format("load image failed:%s, exception:%s", model, e != null ? e.getMessage() : null));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(RequestOptions.bitmapTransform(transformation))
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    public static void loadImageCircle(String pic, ImageView imageView, int roundingRadius, int margin, int size) {
        if (!contextAble(imageView.getContext())) return;

        // The image is first center-cropped to a size x size square, then rounded with the given
        // radius and margin.
        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(
                new CropTransformation(size, size, CropTransformation.CropType.CENTER),
                new RoundedCornersTransformation(roundingRadius, margin, RoundedCornersTransformation.CornerType.ALL)

        );


        GlideApp.with(imageView.getContext())
                .load(pic)
                .apply(RequestOptions.bitmapTransform(transformation))
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    public static void loadVideoImageCircle(String pic, ImageView imageView, int roundingRadius, int margin, int size) {

        if (!contextAble(imageView.getContext())) return;

        WeakHandler mHandler = new WeakHandler();

        // The retry goes through loadImageImCircle, which has a logging listener but no retry of
        // its own, so a failing picture is attempted twice at most.
        Runnable runnable = () -> loadImageImCircle(pic, imageView, roundingRadius, margin, size);

        MultiTransformation<Bitmap> transformation = new MultiTransformation<>(
                new RoundedCornersTransformation(roundingRadius, 0,
                        RoundedCornersTransformation.CornerType.ALL)

        );

        GlideApp.with(imageView.getContext())
                .load(pic)
                .apply(RequestOptions.bitmapTransform(transformation))
                .dontAnimate()
                .skipMemoryCache(false)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // Posting runs the fallback after Glide's callback has returned rather
                        // than starting a load into the same view from inside it.
                        mHandler.post(runnable);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Corner radius used when the caller gives none.
     */
    private static final int DEFAULT_ROUND = 60;

    public static void loadImageRound(String pic, ImageView imageView) {
        loadImageRound(pic, imageView, DEFAULT_ROUND);
    }

    public static void loadImageRound(String pic, ImageView imageView, int round) {
        if (!contextAble(imageView.getContext())) return;

        loadImageRound(pic, imageView, round, GlideRoundTransform.CornerType.ALL);
    }

    public static void loadImageRound(String pic, ImageView imageView, GlideRoundTransform.CornerType type) {
        if (!contextAble(imageView.getContext())) return;


        loadImageRound(pic, imageView, DEFAULT_ROUND, type);
    }

    /**
     * This overload has no contextAble check of its own; only calls that come through the two- and
     * three-argument overloads are guarded.
     */
    public static void loadImageRound(String pic, ImageView imageView, int round, GlideRoundTransform.CornerType type) {
        RequestOptions options = new RequestOptions();
        // A new random color is picked for each call, so the same picture can show a different
        // placeholder each time it loads.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(getRandomColor()));
        // RequestOptions setters change this instance, so their return values need not be
        // reassigned.
        options.placeholder(colorDrawable);
        options.transform(new GlideRoundTransform(round, type));

        GlideApp.with(imageView.getContext())
                .load(pic)
                .apply(options)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);

    }

    public static void loadImage(String url, ImageView imageView, Drawable defaultDrawable) {
        if (!contextAble(imageView.getContext())) return;

        RequestOptions options = new RequestOptions().placeholder(defaultDrawable);

        GlideApp.with(imageView.getContext())
                .load(url)
                .apply(options)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(imageView);
    }

    public static void loadImagBlur(String pic, ImageView imageView) {
        if (!contextAble(imageView.getContext())) return;

        RequestOptions options = new RequestOptions();
        // DiskCacheStrategy.RESOURCE below caches only the transformed result, so the unblurred
        // original is not kept on disk.
        options.transform(new BlurTransformation(imageView.getContext(), 0));

        GlideApp.with(imageView.getContext())
                .load(pic)
                .apply(options)
                .dontAnimate()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    public static void loadImageFromDisk(String pic, ImageView imageView) {

        if (!contextAble(imageView.getContext())) return;

        RequestOptions options = new RequestOptions();
        // The memory-cache skip is set both here and on the builder. Either way the image is
        // neither read from nor written to the memory cache, and comes from disk cache or the
        // source.
        options.skipMemoryCache(true);

        GlideApp.with(imageView.getContext())
                .load(pic)
                .apply(options)
                .dontAnimate()
                .skipMemoryCache(true)
                .into(imageView);

    }

    public static void loadImage(Context context, String url, OnBitmapListener listener) {
        // There is no contextAble check, and the target is not tied to a view, so nothing is
        // cleared when a view is reused. Only success reaches the listener.
        GlideApp.with(context)
                .asBitmap()
                .load(url)
                .dontAnimate()
                .skipMemoryCache(false)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.OnResult(resource);
                        }
                    }
                });
    }

    public static void preloadImage(Context context, String url) {
        if (!contextAble(context)) return;
        // preload() fetches and caches the URL without a view, so later loads of the same URL can
        // be served from cache.
        GlideApp.with(context).load(url).preload();
    }

    public static void preLoadImage(Context context, int drawbleResId, RequestListener<Drawable> listener) {
        if (!contextAble(context)) return;

        GlideApp.with(context).load(drawbleResId).listener(listener);
    }

    public static void preLoadImage(Context context, String url, RequestListener<Drawable> listener) {
        if (!contextAble(context)) return;

        GlideApp.with(context).load(url).listener(listener);
    }

    public static File getBitmapFromCache(Context context, String url) throws ExecutionException, InterruptedException {
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the source is fetched at original
        // size. get() blocks until the file is cached, so it must run off the main thread, and a
        // failed download surfaces as ExecutionException.
        return GlideApp.with(context).load(url).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
    }


    /**
     * Returns false only for a finishing or destroyed Activity, where Glide would refuse or drop
     * the request. Any other context, such as the application context or a wrapper, always passes.
     */
    private static boolean contextAble(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            return !activity.isFinishing() && !activity.isDestroyed();
        }

        return true;
    }

    public static void loadImage(Activity activity, String url, String thumbnailUrl, ImageView imageView, OnImgeLoadListener loadListener) {
        // Unlike the cache-only thumbnails above, this thumbnail may go to the network, so a small
        // image can appear before the full one.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(activity).load(thumbnailUrl);
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

        GlideApp.with(activity).
                load(url).
                thumbnail(thumbnailRequest)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // loadListener is dereferenced without a null check, so callers must
                        // always supply one. Returning true tells Glide the listener handled the
                        // failure, and Glide then leaves the view alone.
                        return loadListener.onLoadFailed(e, model, isFirstResource);
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning true here stops Glide from setting the drawable on the view
                        // itself, so the listener must then display it.
                        return loadListener.onResourceReady(resource, model, isFirstResource);
                    }
                })
                .into(imageView);


    }


    /**
     * A simplified form of RequestListener that leaves out the Target and DataSource; loadImage
     * passes its return values straight back to Glide.
     */
    public interface OnImgeLoadListener {

        public boolean onResourceReady(Drawable resource, Object model, boolean isFirstResource);

        public boolean onLoadFailed(@Nullable Exception e, Object model, boolean isFirstResource);

    }

}
