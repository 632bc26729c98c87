// Stand-in for BGAPhotoPicker BGASortableNinePhotoLayout (AndroidX): a grid of picked photos with a plus tile, delete badges and drag sorting, reported to a Delegate.
package cn.bingoogolapple.photopicker.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import java.util.ArrayList;
import java.util.Collections;

public class BGASortableNinePhotoLayout extends RecyclerView {
    public interface Delegate {
        void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models);

        void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models);

        void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models);
    }

    private static final int COLUMNS = 3;
    private ArrayList<String> mData = new ArrayList<>();
    private boolean mEditable = true, mPlusEnable = true, mSortable = true;
    private int mMaxItemCount = 9;
    private Delegate mDelegate;
    private final PhotoAdapter mAdapter = new PhotoAdapter();

    public BGASortableNinePhotoLayout(Context context) {
        this(context, null);
    }

    /**
     * Reads no attributes of its own from attrs, unlike the library's view, which takes settings
     * such as maximum item count, column count and editability from its bga_snpl_ XML attributes;
     * here only the setters change them.
     */
    public BGASortableNinePhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new GridLayoutManager(context, COLUMNS));
        setAdapter(mAdapter);
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView rv, ViewHolder holder) {
                boolean photo = holder.getAdapterPosition() < mData.size();
                int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(mEditable && mSortable && photo ? drag : 0, 0);
            }

            @Override
            public boolean onMove(RecyclerView rv, ViewHolder from, ViewHolder to) {
                int f = from.getAdapterPosition(), t = to.getAdapterPosition();
                if (f < 0 || t < 0 || f >= mData.size() || t >= mData.size()) return false;
                Collections.swap(mData, f, t);
                mAdapter.notifyItemMoved(f, t);
                if (mDelegate != null) mDelegate.onNinePhotoItemExchanged(BGASortableNinePhotoLayout.this, f, t, mData);
                return true;
            }

            @Override
            public void onSwiped(ViewHolder holder, int direction) {
            }
        }).attachToRecyclerView(this);
    }

    public void setEditable(boolean editable) { mEditable = editable; mAdapter.notifyDataSetChanged(); }

    public void setPlusEnable(boolean plusEnable) { mPlusEnable = plusEnable; mAdapter.notifyDataSetChanged(); }

    public void setSortable(boolean sortable) { mSortable = sortable; }

    public void setMaxItemCount(int maxItemCount) { mMaxItemCount = maxItemCount; mAdapter.notifyDataSetChanged(); }

    public void setDelegate(Delegate delegate) { mDelegate = delegate; }

    public ArrayList<String> getData() { return mData; }

    public void setData(ArrayList<String> data) {
        mData = data == null ? new ArrayList<>() : data;
        mAdapter.notifyDataSetChanged();
    }

    private boolean showsPlus() { return mEditable && mPlusEnable && mData.size() < mMaxItemCount; }

    private final class PhotoAdapter extends Adapter<ViewHolder> {
        @Override
        public int getItemCount() { return mData.size() + (showsPlus() ? 1 : 0); }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            int pad = (int) (4 * c.getResources().getDisplayMetrics().density);
            FrameLayout cell = new FrameLayout(c) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
            cell.setPadding(pad, pad, pad, pad);
            ImageView photo = new ImageView(c);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(photo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TextView label = new TextView(c);
            label.setGravity(Gravity.CENTER);
            cell.addView(label, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return new ViewHolder(cell) {};
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView photo = (ImageView) cell.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(1);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
            if (position >= mData.size()) {
                Glide.with(photo).clear(photo);
                photo.setImageDrawable(null);
                photo.setBackgroundColor(Color.LTGRAY);
                label.setText("+");
                label.setTextSize(32);
                label.setTextColor(Color.DKGRAY);
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setVisibility(VISIBLE);
                lp.width = lp.height = LayoutParams.MATCH_PARENT;
                label.setOnClickListener(v -> {
                    if (mDelegate != null) mDelegate.onClickAddNinePhotoItem(BGASortableNinePhotoLayout.this, v, holder.getAdapterPosition(), mData);
                });
                cell.setOnClickListener(null);
            } else {
                String model = mData.get(position);
                photo.setBackgroundColor(Color.TRANSPARENT);
                Glide.with(photo).load(model).centerCrop().into(photo);
                label.setText("×");
                label.setTextSize(14);
                label.setTextColor(Color.WHITE);
                label.setBackgroundColor(0x99000000);
                label.setVisibility(mEditable ? VISIBLE : GONE);
                lp.width = lp.height = LayoutParams.WRAP_CONTENT;
                label.setOnClickListener(v -> {
                    int p = holder.getAdapterPosition();
                    if (p < 0 || p >= mData.size()) return;
                    if (mDelegate != null) mDelegate.onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout.this, v, p, mData.get(p), mData);
                    notifyDataSetChanged();
                });
                cell.setOnClickListener(v -> {
                    int p = holder.getAdapterPosition();
                    if (mDelegate != null && p >= 0 && p < mData.size()) mDelegate.onClickNinePhotoItem(BGASortableNinePhotoLayout.this, v, p, mData.get(p), mData);
                });
            }
            label.setLayoutParams(lp);
        }
    }
}
