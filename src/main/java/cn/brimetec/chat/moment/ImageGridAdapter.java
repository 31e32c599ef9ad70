/*
 * Supplies NineGridView cells that show images from a list of URLs, loaded with Glide at a fixed
 * square size. Unless in single mode, the grid gets one extra placeholder cell after the URLs, up
 * to a total of nine cells. setImageUrls replaces the list and mode; getCount and getView read
 * them when the grid asks.
 */
package cn.brimetec.chat.moment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.moment.third.utils.ScreenUtils;
import cn.brimetec.chat.moment.third.widgets.NineGridView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter implements NineGridView.NineGridAdapter<String> {

    private Context context;

    private List<String> imageUrls;
    private boolean singleImage;

    private RequestOptions requestOptions;
    private DrawableTransitionOptions transitionOptions;

    /**
     * Every request is forced to a square one third of the screen width minus margins; for
     * example, a width of 1080 px with dp2px(4)=12 and dp2px(54)=162 gives (1080-24-162)/3 = 298
     * px.
     */
    public ImageGridAdapter(Context context, RequestOptions placeholderOption, DrawableTransitionOptions resourceTransitionOptions) {
        imageUrls = new ArrayList<>();
        this.context = context;

        this.transitionOptions = resourceTransitionOptions;
        // 屏幕宽度减去边距后三等分
        int itemWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(4) * 2 - ScreenUtils.dp2px(54)) / 3;
        requestOptions = placeholderOption.override(itemWidth, itemWidth);
    }


    @Override
    public View getView(int position, View convertView) {
        ImageView imageView;
        // New views get a gray background and full-width params; a recycled view is reused as is.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray1));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            imageView = (ImageView) convertView;
        }

        // Positions past the last URL show the placeholder drawable; with 3 URLs, position 3 is
        // that placeholder cell.
        if (position < imageUrls.size()) {
            String imageUrl = imageUrls.get(position);
            Glide
                .with(context)
                .load(imageUrl)
                .apply(requestOptions)
                .transition(transitionOptions)
                .into(imageView);
        } else {
            Glide
                .with(context)
                .load(R.drawable.multiple_chat_placeholder)
                .apply(requestOptions)
                .transition(transitionOptions)
                .into(imageView);
        }


        return imageView;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    public String getItem(int position) {
        // Returns null for the placeholder position, so callers can tell it from a real image.
        if (imageUrls != null && position < imageUrls.size())
            return imageUrls.get(position);
        return null;
    }

    public void setImageUrls(List<String> imageUrls, boolean isSingle) {
        // Keeps the caller's list reference, so getImageUrls returns that same list.
        this.imageUrls = imageUrls;
        this.singleImage = isSingle;
    }

    @Override
    public int getCount() {
        // Single mode shows exactly one cell regardless of list size.
        if (singleImage) {
            return 1;
        }

        // 3 URLs give 4 cells, an empty list gives 1 placeholder cell, and 9 or more URLs give 9
        // cells with no placeholder.
        return imageUrls.size() < 9 ? imageUrls.size() + 1 : 9;
    }
}
