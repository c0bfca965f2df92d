/*
 * Lays out slider cells in a RecyclerView, sizing each cell from the parent's shape and showing
 * either a bitmap from MRGSAdvertisingDataSource or a coloured spinner while it loads. The adapter
 * is the data source's delegate between onStart and onStop. Progress reports rebind a single cell,
 * while completions and failures refresh the whole list, because a failure removes a campaign and
 * shifts positions. Cell size is computed when a holder is created and kept in fields, and every
 * later bind asks for a bitmap of that size. A click reports the position its holder was last
 * bound to.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAdvertisingSliderAdapter extends RecyclerView.Adapter<MRGSAdvertisingSliderAdapter.MRGSAdvertisingSliderViewHolder> implements MRGSAdvertisingDataSource.MRGSAdvertisingDataSourceUpdateListener {
    private final MRGSAdvertisingDataSource dataSource;
    private final OnItemClickListener clickListener;
    private final Context context;
    /**
     * Corner radius in pixels: 10 density-independent units times display density, for example 30
     * pixels at density 3.
     */
    private final float cornerRadius;

    /**
     * Last computed cell size, shared by all binds; it is 0 until the first holder is created.
     */
    private int _cellHeight;
    private int _cellWidth;

    public interface OnItemClickListener {
        void onItemClickAtPosition(View v, int position);
    }

    public MRGSAdvertisingSliderAdapter(Context context, MRGSAdvertisingDataSource dataSource, OnItemClickListener clickListener) {
        super();
        this.dataSource = dataSource;
        this.clickListener = clickListener;

        this.context = context;
        this.cornerRadius = context.getResources().getDisplayMetrics().density * ROUND_CORNER_RADIUS;
    }

    public void onStart() {
        // The delegate must be set before loads finish for their results to reach this adapter;
        // onStop clears it only after cancelling loads.
        dataSource.setDelegate(this);
        dataSource.onStart();
    }

    public void onStop() {
        dataSource.onStop();
        dataSource.setDelegate(null);
    }

    @NonNull
    @Override
    public MRGSAdvertisingSliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MRGSAdvertisingSliderViewHolder vh;
        int cellSpacing;
        LayoutInflater inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;

        // Inflated without a root, so the layout's own size parameters are not applied; the params
        // built below replace them.
        View v = inflater.inflate(R.layout.slider_cell_layout, null);
        ImageView imageView = v.findViewById(R.id.banner);
        ProgressBar progressBar = v.findViewById(R.id.progress_bar);

        // A parent wider than it is tall counts as landscape.
        boolean isLandscape = parent != null && parent.getHeight() < parent.getWidth();

        cellSpacing = (isLandscape ? CELL_SPACING_LANDSCAPE : CELL_SPACING_PORTRAIT);
        // The compound assignment truncates back to int: a spacing of 5 at density 2.625 gives 13
        // pixels.
        cellSpacing *= density;

        if (isLandscape) {
            // Landscape keeps the full parent height and a width of about the parent width less
            // two borders; at 1920x1080 and density 3 that is 1920 - 2*420 = 1080 wide by 1080
            // high.
            float cellRatio = (float) parent.getWidth() / parent.getHeight();
            _cellHeight = parent.getHeight();
            _cellWidth = (int) (_cellHeight * cellRatio) - 2 * ((int) (BORDER_LANDSCAPE * density));

        } else {
            // Portrait takes two borders off the width and keeps the parent's aspect ratio; at
            // 1080x1920 and density 3 that gives 1080 - 2*120 = 840 wide and about 1493 high.
            float cellRatio = (float) parent.getHeight() / parent.getWidth();
            _cellWidth = parent.getWidth() - 2 * ((int) (BORDER_PORTRAIT * density));
            _cellHeight = (int) (_cellWidth * cellRatio);
        }

        // Side margin that centres a cell in the parent: (1080 - 840) / 2 = 120 in the portrait
        // example.
        int border = (parent.getWidth() - _cellWidth) / 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_cellWidth, _cellHeight);
        params.gravity = Gravity.CENTER;
        // Outer cells get the centring margin on their outer side and spacing on the inner side,
        // so neighbouring cells sit twice the spacing apart.
        switch (viewType) {
            case FIRST_CELL:
                setLayoutParamsForFirstCell(params, border, cellSpacing);
                break;
            case LAST_CELL:
                setLayoutParamsForLastCell(params, border, cellSpacing);
                break;
            case SINGLE_CELL:
                setLayoutParamsForSingleCell(params, border, cellSpacing);
                break;
            case DEFAULT_CELL:
                setLayoutParamsForDefaultCell(params, border, cellSpacing);
                break;
        }

        v.setLayoutParams(params);

        vh = new MRGSAdvertisingSliderViewHolder(v, imageView, progressBar);
        // The holder handles its own clicks.
        v.setOnClickListener(vh);

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull MRGSAdvertisingSliderViewHolder holder, int position) {
        ImageView imageView = holder.getImageView();
        // This call may start a background load and return null; completion later causes a rebind.
        Bitmap bitmap = dataSource.getBitmap(position, _cellWidth, _cellHeight);

        if (bitmap != null) {
            holder.getProgressBar().setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            round.setCornerRadius(cornerRadius);
            imageView.setImageDrawable(round);

        } else {
            holder.getProgressBar().setVisibility(View.VISIBLE);
            // The spinner colour shows the last stage the loader reported for this position.
            setProgressStatus(holder.getProgressBar(), dataSource.getStatus(position));
            imageView.setVisibility(View.GONE);
        }
        holder.setPosition(position);
    }

    /**
     * Maps loader stage codes to colours: 0 green, 10 blue, 20 cyan, 30 yellow, 40 magenta, 50
     * red, and green for any other code, applied to the spinner's indeterminate drawable in
     * multiply mode.
     */
    private void setProgressStatus(ProgressBar progressBar, int status) {
        switch (status) {
            case 30: {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case 10: {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.BLUE, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case 20: {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.CYAN, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case 40: {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.MAGENTA, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case 50: {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.RED, PorterDuff.Mode.MULTIPLY);
                break;
            }
            case 0: {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.GREEN, PorterDuff.Mode.MULTIPLY);
                break;
            }
            default:
                progressBar.getIndeterminateDrawable().setColorFilter(
                        Color.GREEN, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public int getItemCount() {
        // Follows the slider's live list, so the count drops by one after each failed load.
        return dataSource.getSize();
    }

    /**
     * View types chosen by getItemViewType; they select the margins in onCreateViewHolder.
     */
    private static final int DEFAULT_CELL = 0;
    private static final int FIRST_CELL = 1;
    private static final int LAST_CELL = 2;

    private static final int SINGLE_CELL = 3;

    /**
     * Border and spacing values are in density-independent units and are multiplied by display
     * density before use.
     */
    private static final int BORDER_PORTRAIT = 40;
    private static final int BORDER_LANDSCAPE = 140;
    private static final int CELL_SPACING_PORTRAIT = 5;
    private static final int CELL_SPACING_LANDSCAPE = 8;
    private static final int ROUND_CORNER_RADIUS = 10;

    @Override
    public int getItemViewType(int position) {
        int type = DEFAULT_CELL;
        // A lone cell gets the centring border on both sides; with two cells, the first and last
        // types cover both.
        if (getItemCount() == 1) {
            type = SINGLE_CELL;
        } else {
            if (position == 0) {
                type = FIRST_CELL;
            } else if (position == getItemCount() - 1) {
                type = LAST_CELL;
            }
        }
        return type;
    }

    private void setLayoutParamsForFirstCell(LinearLayout.LayoutParams params, int border, int cellSpacing) {
        params.setMargins(border, 0, cellSpacing, 0);
    }

    private void setLayoutParamsForLastCell(LinearLayout.LayoutParams params, int border, int cellSpacing) {
        params.setMargins(cellSpacing, 0, border, 0);
    }

    private void setLayoutParamsForDefaultCell(LinearLayout.LayoutParams params, int border, int cellSpacing) {
        params.setMargins(cellSpacing, 0, cellSpacing, 0);
    }

    private void setLayoutParamsForSingleCell(LinearLayout.LayoutParams params, int border, int cellSpacing) {
        params.setMargins(border, 0, border, 0);
    }

    @Override
    public void onItemChanged(int position) {
        // The whole list is refreshed, not just the one item.
        notifyDataSetChanged();
    }

    @Override
    public void onItemFailed(MRGSAdvertisingCampaign campaign, String errorDescription) {
        if (campaign != null) {
            // The failure is reported through a lifecycle object built from the campaign id; the
            // campaign has already left the list, and the refresh below removes its cell.
            MRGSAdvertisingLifeCycle lifeCycle = new MRGSAdvertisingLifeCycle(campaign.getId(), Optional.empty());
            lifeCycle.sendCampaignFailed(errorDescription);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onProgress(int progress, int position) {
        // Rebinds only the reporting cell, which reads the new status; the registered loader stops
        // that bind from starting a second load.
        notifyItemChanged(position);
    }

    class MRGSAdvertisingSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView _imageView;
        private ProgressBar _progressBar;
        /**
         * Position from the last bind; reported when the cell is clicked.
         */
        private int _position;

        MRGSAdvertisingSliderViewHolder(View itemView, ImageView imageView, ProgressBar progressBar) {
            super(itemView);
            _imageView = imageView;
            _progressBar = progressBar;
        }

        ImageView getImageView() {
            return _imageView;
        }

        ProgressBar getProgressBar() {
            return _progressBar;
        }

        void setPosition(final int position) {
            _position = position;
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClickAtPosition(v, _position);
        }
    }
}
